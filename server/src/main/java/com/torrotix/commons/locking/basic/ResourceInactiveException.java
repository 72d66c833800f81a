package com.torrotix.commons.locking.basic;

/**
 * Too few of the requested resources are active for a request ever to be granted.
 */
public class ResourceInactiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceInactiveException(String message) {
        super(message);
    }
}
