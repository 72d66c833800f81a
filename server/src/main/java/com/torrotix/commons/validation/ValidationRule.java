package com.torrotix.commons.validation;

/**
 * A condition a value must meet.
 */
public interface ValidationRule {

    /**
     * @throws ValidationException if the value does not meet the condition
     */
    void validate(String value) throws ValidationException;
}
