package com.torrotix.ubuild.runtime.scripting;

/**
 * Thrown when a script can not be evaluated or gives an unusable result.
 */
public class ScriptException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(Throwable cause) {
        super(cause);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
