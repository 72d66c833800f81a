/*
 * Unchecked exception signalling that a UnitOfWork could not be created; its four constructors
 * pass straight through to RuntimeException.
 */
package com.torrotix.ubuild.persistence;

/**
 * Thrown if a UnitOfWork could not be created.
 */
public class CantCreateUnitOfWorkException
extends RuntimeException {
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public CantCreateUnitOfWorkException() {
        super();
    }

    public CantCreateUnitOfWorkException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null if the cause is null.
     */
    public CantCreateUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    public CantCreateUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
