package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

/**
 * Met when a property of the event has the given value (compared as text); a null value is met
 * when the event lacks the property.
 */
public class FieldEqualsCriteria extends Criteria {

    private final String fieldName;
    private final Object value;

    public FieldEqualsCriteria(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public boolean matches(Event event) {
        if (event == null || fieldName == null || fieldName.length() == 0) {
            return false;
        }
        String actual = event.getString(fieldName);
        return value == null ? actual == null : String.valueOf(value).equals(actual);
    }
}
