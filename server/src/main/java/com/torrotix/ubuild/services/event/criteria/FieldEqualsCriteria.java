/*
 * Matches when a named property of the object equals a fixed expected value, treating any lookup
 * failure as no match.
 */
package com.torrotix.ubuild.services.event.criteria;

public class FieldEqualsCriteria extends FieldCriteria {
    final String fieldName;
    final Object value;
    
    public FieldEqualsCriteria(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public boolean matches(Object object) {
        boolean result = true;
        
        // Rejects without reflection, which also keeps an empty name away from the substring call
        // in getFieldValue.
        if ((object == null) || (fieldName == null) || (fieldName.length() == 0)) {
            result = false;
        }
        else {
            Object actualValue = null;
            try {
                actualValue = getFieldValue(fieldName, object);
            }
            catch (Exception e) {
                // could be anything here, bail
                result = false;
            }

            if (result) {
                // Equality follows the expected value's equals; a null expected value matches only
                // a null actual value. Example: expected "OK" with getStatus returning "OK" gives
                // true.
                if (value != null) {
                    result = value.equals(actualValue);
                }
                else if (actualValue != null) {
                    result = false;
                }
                else {
                    // both expected and actual values are null
                    result = true;
                }
            }
        }

        return result;
    }

}
