package com.torrotix.commons.util;

/**
 * A name query that is not a valid pattern.
 */
public class NamePatternSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public NamePatternSyntaxException(String message) {
        super(message);
    }
}
