package com.torrotix.codestation2.client.exception;

import java.io.IOException;
import java.net.URI;

/**
 * The server URL names no reachable service.
 */
public class InvalidUrlException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidUrlException(String message, URI server) {
        super(message + " (" + server + ")");
    }
}
