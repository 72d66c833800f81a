package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

/**
 * Thrown when the secret key needed to protect a message is not known.
 */
public class SecretUnavailableException extends GeneralSecurityException {
    private static final long serialVersionUID = 1L;

    public SecretUnavailableException(String message) {
        super(message);
    }
}
