package com.torrotix.devilfish.common;

/**
 * A service failed on the remote side; sent back to the caller serialized.
 */
public class InternalServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalServiceException() {
    }

    public InternalServiceException(String message) {
        super(message);
    }
}
