/*
 * Signals, as an IOException, that a Unix command's executable could not be located, so callers
 * can handle it alongside other I/O failures.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;

@BridgeMethodsAdded
public class UnixCommandUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnixCommandUnavailableException() {
        super();
    }

    public UnixCommandUnavailableException(String message) {
        super(message);
    }

    public UnixCommandUnavailableException(Throwable cause) {
        super();
        initCause(cause);
    }

    public UnixCommandUnavailableException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
