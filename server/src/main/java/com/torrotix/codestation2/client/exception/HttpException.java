package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * The server answered with an HTTP status the client does not handle.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpException(int code, String reason) {
        super(code + " " + reason);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
