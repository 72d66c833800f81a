package com.torrotix.ubuild.domain.workflow;

/**
 * 
 * A common exception base class for scripted and job execution dynamic properties.
 *
 */
public class DynamicPropertyEvaluationException 
extends Exception {

    /**
     * Checked exception thrown by determineValue when a value getter fails. It carries the cause's
     * message.
     */
    public DynamicPropertyEvaluationException() {
        super();
    }

    public DynamicPropertyEvaluationException(String message) {
        super(message);
    }

    public DynamicPropertyEvaluationException(Throwable cause) {
        super(cause);
    }

    public DynamicPropertyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
