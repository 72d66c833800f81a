package com.torrotix.ubuild.preflight.model;

/**
 * Thrown when a text given to the preflight model (a URL, a path pattern) is malformed.
 */
public class SyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyntaxException() {
    }

    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyntaxException(String message) {
        super(message);
    }

    public SyntaxException(Throwable cause) {
        super(cause);
    }
}
