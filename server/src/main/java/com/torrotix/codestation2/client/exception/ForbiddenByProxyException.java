package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * A proxy between client and server refused the request.
 */
public class ForbiddenByProxyException extends IOException {

    private static final long serialVersionUID = 1L;

    public ForbiddenByProxyException(String message) {
        super(message);
    }
}
