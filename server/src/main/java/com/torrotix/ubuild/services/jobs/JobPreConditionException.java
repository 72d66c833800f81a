package com.torrotix.ubuild.services.jobs;

/**
 * An exception thrown to indicate that a precondition of the job was not met
 * and it should not run.
 */
public class JobPreConditionException extends RuntimeException {
    /**
     * Unchecked, so callers can raise it from any job code without declaring it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public JobPreConditionException() {
        super();
    }

    /**
     * Constructor
     * @param msg error msg
     */
    public JobPreConditionException(String msg) {
        super(msg);
    }

    /**
     * Constructor
     * @param t root exception
     */
    public JobPreConditionException(Throwable t) {
        super(t);
    }

    /**
     * Constructor
     * @param msg error msg
     * @param t root exception
     */
    public JobPreConditionException(String msg, Throwable t) {
        super(msg, t);
    }
}
