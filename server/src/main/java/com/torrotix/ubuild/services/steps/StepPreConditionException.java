package com.torrotix.ubuild.services.steps;

/**
 * Thrown to indicate that there was an error evaluating a step pre-condition script.
 */
public class StepPreConditionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. StepConfigRunnable catches it to log the pre-condition failure and resume the
     * workflow.
     */
    public StepPreConditionException() {}

    public StepPreConditionException(String msg) {
        super(msg);
    }

    public StepPreConditionException(Throwable t) {
        super(t);
    }

    public StepPreConditionException(String msg, Throwable t) {
        super(msg, t);
    }

}
