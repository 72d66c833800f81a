/*
 * Unchecked exception for a missing current UnitOfWork; each constructor only forwards its message
 * and cause to RuntimeException, so callers need not declare it.
 */
package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to UnitOfWork.getCurrent() if UnitOfWork.hasCurrent() is false.
 */
public class NoCurrentUnitOfWorkException
extends RuntimeException {
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public NoCurrentUnitOfWorkException() {
        super();
    }

    /**
     * The message-only form leaves the cause unset.
     */
    public NoCurrentUnitOfWorkException(String message) {
        super(message);
    }

    public NoCurrentUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    public NoCurrentUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
