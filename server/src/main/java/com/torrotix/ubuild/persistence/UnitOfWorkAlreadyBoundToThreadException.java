package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to UnitOfWork.create() or UnitOfWork.bindThread on a UnitOfWork that is currently bound to a
 * Thread.
 */
public class UnitOfWorkAlreadyBoundToThreadException
extends RuntimeException {
    /**
     * Unchecked. The same ID as the sibling exceptions does not clash because each class is
     * serialized separately.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public UnitOfWorkAlreadyBoundToThreadException() {
        super();
    }

    public UnitOfWorkAlreadyBoundToThreadException(String message) {
        super(message);
    }

    public UnitOfWorkAlreadyBoundToThreadException(Throwable cause) {
        super(cause);
    }

    public UnitOfWorkAlreadyBoundToThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
