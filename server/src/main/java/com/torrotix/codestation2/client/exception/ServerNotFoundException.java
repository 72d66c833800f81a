package com.torrotix.codestation2.client.exception;

import java.io.IOException;
import java.net.URI;

/**
 * The server's host could not be found.
 */
public class ServerNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public ServerNotFoundException(String message, URI server) {
        super(message + " (" + server + ")");
    }
}
