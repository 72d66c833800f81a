/*
 * An unchecked exception for a failed delete, whose four constructors pass an optional message and
 * cause straight to RuntimeException.
 */
package com.torrotix.ubuild.domain.persistent;

/**
 * Thrown when an object could not be deleted.
 */
public class UnableToDeleteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public UnableToDeleteException() {
    }

    public UnableToDeleteException(String msg) {
        super(msg);
    }

    public UnableToDeleteException(Throwable t) {
        super(t);
    }

    public UnableToDeleteException(String msg, Throwable t) {
        super(msg,t);
    }
}
