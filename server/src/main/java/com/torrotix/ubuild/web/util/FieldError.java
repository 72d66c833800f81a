/*
 * Immutable pair of a form field's name and the validation message for that field, both fixed at
 * construction.
 */
package com.torrotix.ubuild.web.util;

import java.io.Serializable;

/**
 * A validation message for one field of a form.
 */
public class FieldError implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String message;

    public FieldError(String fieldName, String message) {
        this.fieldName = fieldName;
        this.message = message;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getMessage() {
        return message;
    }
}
