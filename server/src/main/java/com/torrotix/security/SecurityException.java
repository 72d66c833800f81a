package com.torrotix.security;

/**
 * Checked failure of a security operation, such as copying the team mappings of a resource or
 * checking a user's access to a resource.
 */
public class SecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
