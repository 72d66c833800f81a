/*
 * Checked exception for step configuration failures, with the usual constructors for a message and
 * a cause; the step metadata class wraps reflective creation errors in it.
 */
package com.torrotix.ubuild.domain.step;

public class StepConfigException extends Exception {
    private static final long serialVersionUID = 911163388306431791L;

    public StepConfigException() {
        super();
    }
    
    public StepConfigException(String message) {
        super(message);
    }


    public StepConfigException(Throwable cause) {
        super(cause);
    }


    public StepConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
