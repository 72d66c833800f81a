package com.torrotix.ubuild.domain.security;

/**
 * Signifies a system failure during a security operation.
 */
public class SecurityRuntimeException extends RuntimeException {
    /**
     * Serialization stuff
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance of SecurityRuntimeException
     */
    public SecurityRuntimeException(Throwable t) {
        // Unchecked, so it passes through methods that declare no checked exceptions.
        super(t);
    }
    
    /**
     * Constructs a new instance of SecurityRuntimeException
     */
    public SecurityRuntimeException(String message, Throwable t) {
        super(message, t);
    }
}
