package com.torrotix.ubuild;

/**
 * A general-purpose runtime exception for UBuild.
 */
public class UBuildRuntimeException extends RuntimeException {
    
    /** Version required for serialization */
    private static final long serialVersionUID = 2578714608347652361L;

    /**
     * Constructor
     */
    public UBuildRuntimeException() {
        // Neither message nor cause is set, so getMessage() returns null.
        super();
    }

    /**
     * Constructor
     * @param message of the exception
     */
    public UBuildRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param cause of the exception
     */
    public UBuildRuntimeException(Throwable cause) {
        // Throwable(Throwable) uses cause.toString() as the message, or null if cause is null.
        super(cause);
    }

    /**
     * Constructor
     * @param message of the exception
     * @param cause of the exception
     */
    public UBuildRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
