package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to UnitOfWork.bindThread() if there already is a UnitOfWork bound to the current Thread.
 */
public class ThreadAlreadyBoundToUnitOfWorkException
extends RuntimeException {
    /**
     * Unchecked. The existing binding stays in place, so the thread must be unbound before it can
     * be bound again.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public ThreadAlreadyBoundToUnitOfWorkException() {
        super();
    }

    public ThreadAlreadyBoundToUnitOfWorkException(String message) {
        super(message);
    }

    public ThreadAlreadyBoundToUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    public ThreadAlreadyBoundToUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
