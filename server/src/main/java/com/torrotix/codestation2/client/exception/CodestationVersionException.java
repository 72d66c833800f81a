package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * Client and server speak different protocol versions.
 */
public class CodestationVersionException extends IOException {

    private static final long serialVersionUID = 1L;

    public CodestationVersionException(String message) {
        super(message);
    }
}
