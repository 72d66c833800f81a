package com.torrotix.ubuild.codestation.client;

/**
 * The command line does not say what to do, or says it wrongly.
 */
public class InvalidCommandLineException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCommandLineException(String message) {
        super(message);
    }
}
