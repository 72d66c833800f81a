package com.torrotix.ubuild.domain.persistent;

/**
 * Thrown when an object can not be converted to or from its XML form.
 */
public class MarshallingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarshallingException(String message) {
        super(message);
    }

    public MarshallingException(Throwable cause) {
        super(cause);
    }

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
