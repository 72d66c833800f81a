package com.torrotix.anthill3.web.tags;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.commons.lang.enums.EnumUtils;

/**
 * An adapter between Synthetic beans and the values of an enum class.
 *
 * {@link #get} will return a copy of the array of enum values
 * {@link #set} throws UnsupportedOperationException
 */
public class EnumValuesProperty implements SyntheticProperty {
    
    private final Object[] values;

    /**
     * This method converts an apache commons Enum or a java Enum to an Object[]
     * If enumClass is not an Enum type IllegalArgumentException is thrown.
     */
    public EnumValuesProperty(Class enumClass) {        
        if (org.apache.commons.lang.enums.Enum.class.isAssignableFrom(enumClass)) {
            List list = EnumUtils.getEnumList(enumClass);
            // The array is typed as enumClass, so get returns e.g. a Color[] rather than an
            // Object[].
            Object[] array = (Object[])Array.newInstance(enumClass, list.size());
            values = list.toArray(array);
        } else if (enumClass.isEnum()) {
            // Java enum constants come back in declaration order.
            values = enumClass.getEnumConstants();
        } else { 
            throw new IllegalArgumentException(
                "enumClass must be an Apache Enum or a java Enum:"
                + enumClass.toString()
            );        
        }
    }

    /**
     * The name is fixed, so a bean holds at most one such property.
     */
    public String getName() {
        return "values";
    }

    public Object get() {
        // A copy on each call, so callers cannot reorder or overwrite the stored array.
        return values.clone();
    }

    public void set(Object values) {
        throw new UnsupportedOperationException();
    }
}
