/*
 * An IOException carrying only a message, so code that handles I/O failures catches it as well.
 */
package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server rejected the request's parameters.
 */
public class InvalidParametersException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidParametersException(String message) {
        super(message);
    }
}
