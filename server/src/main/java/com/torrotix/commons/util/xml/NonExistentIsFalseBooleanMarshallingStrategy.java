/*
 * Implements ItemMarshallingStrategy and HandleNonExistentElement, writing a non-null value with
 * String.valueOf and reading text back with Boolean.valueOf.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

/**
 * Converts between boolean values and their string form; a missing value
 * is read as false.
 */
public class NonExistentIsFalseBooleanMarshallingStrategy
implements ItemMarshallingStrategy<Object>,
HandleNonExistentElement {

    @Override
    public String convertToString(Object value) {
        if (value != null) {
            return String.valueOf(value);
        }
        
        // A null value yields a null string, not "false".
        return null;
    }

    @Override
    public Object convertToObject(Class<Object> convertTo, String value)
            throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }
        
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text,
        // such as "yes" or "1", gives false, and convertTo does not affect the result.
        return Boolean.valueOf(value);
    }

}
