package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server found no project for the request.
 */
public class ProjectInfoNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public ProjectInfoNotFoundException(String message) {
        super(message);
    }
}
