package com.torrotix.anthill3.web.tags;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * Supplies the tag's "enum" and "id" attributes as explicit write-only descriptors instead of
 * relying on introspection.
 */
public class UseEnumTagBeanInfo extends SimpleBeanInfo {

    /**
     * {@link UseEnumTag#setEnum(String)} as a constant.
     */
    private static final Method enumSetter;

    /**
     * {@link UseEnumTag#setId(String)} as a constant.
     */
    private static final Method idSetter;

    /**
     * Looks up the tag's setters and builds the descriptors once so that
     * any failure shows up when the class is loaded.
     */
    static {
        try {
            Class cls = UseEnumTag.class;
            Class[] types = { String.class };
            enumSetter = cls.getDeclaredMethod("setEnum", types);
            idSetter = cls.getDeclaredMethod("setId", types);
        } catch (NoSuchMethodException e) {
            // Thrown only if UseEnumTag no longer declares setEnum(String) or setId(String).
            throw new AssertionError(e);
        }
        newPropertyDescriptorArray();
    }

    /**
     * Create a new array with newly created PropertyDescriptors.
     */
    private static PropertyDescriptor[] newPropertyDescriptorArray() {
        try {
            // Null getters: both attributes can be set but not read through these descriptors.
            return new PropertyDescriptor[] {
                new PropertyDescriptor("enum", null, enumSetter),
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
        // A fresh array each time, so callers may modify it freely.
        return newPropertyDescriptorArray();
    }

}
