package com.torrotix.commons.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules a value must all meet, checked in the order they were added.
 */
public class ValidationRules {

    private final List<ValidationRule> rules = new ArrayList<ValidationRule>();

    public ValidationRules() {
    }

    public void addRule(ValidationRule rule) {
        rules.add(rule);
    }

    /**
     * @throws ValidationException from the first rule the value does not meet
     */
    public void validate(String value) throws ValidationException {
        for (ValidationRule rule : rules) {
            rule.validate(value);
        }
    }
}
