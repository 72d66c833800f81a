package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to a method in UnitOfWork if UnitOfWork.close() has already been called.
 */
public class UnitOfWorkClosedException
extends RuntimeException {
    /**
     * Unchecked. Calling any method after close() raises it.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public UnitOfWorkClosedException() {
        super();
    }

    public UnitOfWorkClosedException(String message) {
        super(message);
    }

    public UnitOfWorkClosedException(Throwable cause) {
        super(cause);
    }

    public UnitOfWorkClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
