package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server did not accept the client's credentials.
 */
public class InvalidCredentialsException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
