package com.torrotix.air.devilfish.jms.secure;

/**
 * A received secured message is not well formed.
 */
public class BadMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadMessageException(String message) {
        super(message);
    }
}
