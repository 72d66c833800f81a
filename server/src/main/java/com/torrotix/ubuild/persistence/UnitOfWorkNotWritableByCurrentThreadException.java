package com.torrotix.ubuild.persistence;

/**
 * Exception that is thrown when a unit of work is not writable by the current thread.
 */
public class UnitOfWorkNotWritableByCurrentThreadException
        extends RuntimeException {
    /** default serial version ID */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor
     */
    public UnitOfWorkNotWritableByCurrentThreadException() {
        /* do nothing */
    }

    /**
     * Constructor
     * @param message
     */
    public UnitOfWorkNotWritableByCurrentThreadException(String message) {
        // Unchecked, like the unbound-thread exception, so callers need not declare it.
        super(message);
    }

    /**
     * Constructor
     * @param cause
     */
    public UnitOfWorkNotWritableByCurrentThreadException(Throwable cause) {
        // Keeps the underlying failure as the cause.
        super(cause);
    }

    /**
     * Constructor
     * @param message
     * @param cause
     */
    public UnitOfWorkNotWritableByCurrentThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
