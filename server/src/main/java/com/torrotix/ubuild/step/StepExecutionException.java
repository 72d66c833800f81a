package com.torrotix.ubuild.step;

/**
 * Thrown when a step fails; the step (and its job) ends as failed.
 */
public class StepExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public StepExecutionException(String message) {
        super(message);
    }

    public StepExecutionException(Throwable cause) {
        super(cause);
    }

    public StepExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
