/*
 * Checked exception for command-building failures; each constructor forwards its message and
 * cause, if given, unchanged to Exception.
 */
package com.torrotix.ubuild.command;

public class CommandBuilderException extends Exception {
    private static final long serialVersionUID = 653034651806868282L;

    /**
     * Leaves both message and cause null.
     */
    public CommandBuilderException() {
    }

    public CommandBuilderException(String message) {
        super(message);
    }

    public CommandBuilderException(Throwable cause) {
        super(cause);
    }

    public CommandBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
