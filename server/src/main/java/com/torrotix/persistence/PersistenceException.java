package com.torrotix.persistence;

/**
 * A failure of the persistence layer, wrapping its cause.
 */
public class PersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
