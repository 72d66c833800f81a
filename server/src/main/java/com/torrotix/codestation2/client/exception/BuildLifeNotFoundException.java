package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server found no build life for the request.
 */
public class BuildLifeNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public BuildLifeNotFoundException(String message) {
        super(message);
    }
}
