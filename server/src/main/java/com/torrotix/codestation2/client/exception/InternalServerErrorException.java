package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server failed on the request; the content holds its error report.
 */
public class InternalServerErrorException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String content;

    public InternalServerErrorException(String message, String content) {
        super(message);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
