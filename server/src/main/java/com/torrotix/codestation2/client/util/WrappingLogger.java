package com.torrotix.codestation2.client.util;

/**
 * Passes messages on to a logger that may be null, in which case they are dropped.
 */
public class WrappingLogger implements Logger {

    private final Logger delegate;

    public WrappingLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String message) {
        if (delegate != null) {
            delegate.debug(message);
        }
    }

    public void info(String message) {
        if (delegate != null) {
            delegate.info(message);
        }
    }

    public void warn(String message) {
        if (delegate != null) {
            delegate.warn(message);
        }
    }

    public void error(String message) {
        if (delegate != null) {
            delegate.error(message);
        }
    }
}
