package com.torrotix.commons.validation;

/**
 * A value broke a validation rule.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
