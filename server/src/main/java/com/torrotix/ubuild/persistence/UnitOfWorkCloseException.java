package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to UnitOfWork.close() if a problem occured.
 */
public class UnitOfWorkCloseException
extends RuntimeException {
    /**
     * Unchecked, so close() can be called from finally blocks without declaring it.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public UnitOfWorkCloseException() {
        super();
    }

    public UnitOfWorkCloseException(String message) {
        super(message);
    }

    public UnitOfWorkCloseException(Throwable cause) {
        super(cause);
    }

    public UnitOfWorkCloseException(String message, Throwable cause) {
        super(message, cause);
    }
}
