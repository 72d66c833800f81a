package com.torrotix.ubuild.services.jobs;

/**
 * An exception thrown to indicate that the job being run was suspended.
 */
public class JobSuspendedRuntimeException extends RuntimeException {
    /**
     * Unchecked, so it can propagate out of job code without a throws clause.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public JobSuspendedRuntimeException() {
        super();
    }

    /**
     * Constructor
     * @param msg error msg
     */
    public JobSuspendedRuntimeException(String msg) {
        super(msg);
    }

    /**
     * Constructor
     * @param t root exception
     */
    public JobSuspendedRuntimeException(Throwable t) {
        super(t);
    }

    /**
     * Constructor
     * @param msg error msg
     * @param t root exception
     */
    public JobSuspendedRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
