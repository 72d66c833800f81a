package com.torrotix.persistence;

import java.lang.reflect.Field;

/**
 * Reads and writes one instance field of a class directly, whatever its visibility.
 */
public class FieldMetaData {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final Field field;

    //----------------------------------------------------------------------------------------------
    FieldMetaData(Field field) {
        this.field = field;
        this.field.setAccessible(true);
    }

    //----------------------------------------------------------------------------------------------
    public Field getField() {
        return field;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the value of this field in target.
     */
    public Object extractValue(Object target) {
        try {
            return field.get(target);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field, e);
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Sets this field of target to value; a primitive field takes the unboxed value.
     */
    public void injectValue(Object target, Object value) {
        try {
            field.set(target, value);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + field, e);
        }
    }
}
