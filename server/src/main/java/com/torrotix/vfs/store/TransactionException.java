package com.torrotix.vfs.store;

/**
 * A file store transaction could not be committed or cancelled.
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
