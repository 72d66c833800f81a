package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * No credentials were given for the server.
 */
public class NoCredentialsException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoCredentialsException(String message) {
        super(message);
    }
}
