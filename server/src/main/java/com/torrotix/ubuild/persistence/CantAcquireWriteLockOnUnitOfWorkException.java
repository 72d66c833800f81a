package com.torrotix.ubuild.persistence;

/**
 * Thrown during a call to UnitOfWork if another UnitOfWork already has the target UnitOfWork locked.
 */
public class CantAcquireWriteLockOnUnitOfWorkException
extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. Each exception class is serialized on its own, so
     * sharing this ID with its siblings is harmless.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Default Constructor
     */
    public CantAcquireWriteLockOnUnitOfWorkException() {
        super();
    }

    public CantAcquireWriteLockOnUnitOfWorkException(String message) {
        super(message);
    }

    public CantAcquireWriteLockOnUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    public CantAcquireWriteLockOnUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
