package com.torrotix.ubuild.persistence;

/**
 * Exception that is thrown when an unbound unit of work is operated on.
 * This most likely happens when an operation is called on an {@link UnitOfWorkUnbound}
 * object that has not been bound to the current thread.
 */
public class UnitOfWorkNotBoundToCurrentThreadException
        extends RuntimeException {
    /** default serial version ID */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor
     */
    public UnitOfWorkNotBoundToCurrentThreadException() {
        /* do nothing */
    }

    /**
     * Constructor
     * @param message
     */
    public UnitOfWorkNotBoundToCurrentThreadException(String message) {
        // Unchecked, so code that uses a unit of work need not declare it.
        super(message);
    }

    /**
     * Constructor
     * @param cause
     */
    public UnitOfWorkNotBoundToCurrentThreadException(Throwable cause) {
        // Wraps a lower-level failure while keeping the unbound-thread meaning.
        super(cause);
    }

    /**
     * Constructor
     * @param message
     * @param cause
     */
    public UnitOfWorkNotBoundToCurrentThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
