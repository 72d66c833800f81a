package com.torrotix.commons.locking;

/**
 * A blocking lock request ended without a lock.
 */
public class LockAcquisitionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LockAcquisitionException(String message) {
        super(message);
    }
}
