package com.torrotix.ubuild.services.jobs;

/**
 * An exception thrown to indicate that the step being run failed due to
 * an admin having killed the job while it was running.
 */
public class JobAbortedRuntimeException extends RuntimeException {
    /**
     * Unchecked, so it can propagate out of a running step without being declared on each method
     * in between.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public JobAbortedRuntimeException() {
        super();
    }

    /**
     * Constructor
     * @param msg error msg
     */
    public JobAbortedRuntimeException(String msg) {
        super(msg);
    }

    /**
     * Constructor
     * @param t root exception
     */
    public JobAbortedRuntimeException(Throwable t) {
        super(t);
    }

    /**
     * Constructor
     * @param msg error msg
     * @param t root exception
     */
    public JobAbortedRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
