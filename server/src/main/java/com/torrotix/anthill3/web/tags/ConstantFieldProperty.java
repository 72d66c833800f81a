package com.torrotix.anthill3.web.tags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * An adapter between Synthetic beans and static final fields.
 *
 * {@link #get} will return the value of the field referenced
 * at construction.
 */
public final class ConstantFieldProperty implements SyntheticProperty {
    private final Field field;

    /**
     * Accepts only public static final fields, so get can read with a null target and no access
     * check can fail. Anything else is rejected with IllegalArgumentException.
     */
    public ConstantFieldProperty(Field field) {
        int modifiers = field.getModifiers();
        if (   Modifier.isPublic(modifiers)
            && Modifier.isStatic(modifiers)
            && Modifier.isFinal(modifiers)
            ) {
            this.field = field;
            if (!Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
                field.setAccessible(true);
            }
        } else {
            throw new IllegalArgumentException(
                "field is not constant (final static public)"
            );
        }
    }

    public String getName() {
        return field.getName();
    }

    public Object get() {
        try {
            // The null target is ignored because the field is static.
            return field.get(null);
        } catch (IllegalAccessException impossible) {
            // constructor ensures this will work
            throw new AssertionError(impossible);
        }
    }

    public void set(Object value) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return getName() + '=' + get();
    }
}
