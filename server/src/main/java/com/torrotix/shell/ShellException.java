package com.torrotix.shell;

/**
 * A command could not be started or waited for.
 */
public class ShellException extends Exception {
    private static final long serialVersionUID = 1L;

    public ShellException(String message, Throwable cause) {
        super(message, cause);
    }
}
