package com.torrotix.anthill3.web.tags;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * Declares the attributes explicitly. Introspection alone would take "class" from
 * Object.getClass(), whose type does not match setClass(String).
 */
public class UseConstantsTagBeanInfo extends SimpleBeanInfo {

    /**
     * {@link UseConstantsTag#setClass(String)} as a constant.
     */
    private static final Method classSetter;

    /**
     * {@link UseConstantsTag#setId(String)} as a constant.
     */
    private static final Method idSetter;

    /**
     * Looks up the tag's setters and builds the descriptors once so that
     * any failure shows up when the class is loaded.
     */
    static {
        try {
            Class cls = UseConstantsTag.class;
            Class[] types = { String.class };
            classSetter = cls.getDeclaredMethod("setClass", types);
            idSetter = cls.getDeclaredMethod("setId", types);
        } catch (NoSuchMethodException e) {
            // Thrown only if UseConstantsTag no longer declares setClass(String) or setId(String).
            throw new AssertionError(e);
        }
        newPropertyDescriptorArray();
    }

    /**
     * Create a new array with newly created PropertyDescriptors.
     */
    private static PropertyDescriptor[] newPropertyDescriptorArray() {
        try {
            // Write-only descriptors (null getter), named after the tag attributes "class" and
            // "id".
            return new PropertyDescriptor[] {
                new PropertyDescriptor("class", null, classSetter),
                new PropertyDescriptor("id", null, idSetter)
            };
        } catch (IntrospectionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Return the properties of the tag.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // A new array per call, so changes by one caller never reach another.
        return newPropertyDescriptorArray();
    }

}
