package com.torrotix.security;

/**
 * Unchecked refusal of a security operation. The message may hold %s place holders that are
 * filled from the arguments, as String.format does.
 */
public class AirSecurityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AirSecurityException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}
