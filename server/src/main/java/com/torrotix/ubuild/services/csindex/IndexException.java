package com.torrotix.ubuild.services.csindex;

/**
 * Thrown when the artifact search index can not be built or changed.
 */
public class IndexException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
