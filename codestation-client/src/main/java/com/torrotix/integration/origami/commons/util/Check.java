package com.torrotix.integration.origami.commons.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks that throw when a precondition does not hold.
 */
public final class Check {

    private Check() {
    }

    /**
     * @return the value, when it is not null
     * @throws NullPointerException if the value is null
     */
    public static <T> T nonNull(T value) {
        return nonNull(value, "value");
    }

    /**
     * @param name the name of the value, used in the message
     * @return the value, when it is not null
     * @throws NullPointerException if the value is null
     */
    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException if the string is null, empty or only whitespace
     */
    public static String nonBlank(String value, String name) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    /**
     * @throws NullPointerException if the collection or any of its elements is null
     */
    public static <C extends Collection<?>> C allNonNull(C values) {
        return allNonNull(values, "collection");
    }

    /**
     * @throws NullPointerException if the collection or any of its elements is null
     */
    public static <C extends Collection<?>> C allNonNull(C values, String name) {
        nonNull(values, name);
        for (Object value : values) {
            if (value == null) {
                throw new NullPointerException(name + " must not contain null");
            }
        }
        return values;
    }

    /**
     * @throws NullPointerException if the map or any of its keys or values is null
     */
    public static <M extends Map<?, ?>> M allNonNull(M values, String name) {
        nonNull(values, name);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new NullPointerException(name + " must not contain null keys or values");
            }
        }
        return values;
    }

    /**
     * @throws IllegalArgumentException if the value is less than zero
     */
    public static long nonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException if the value is not greater than zero
     */
    public static long positive(long value) {
        if (value <= 0) {
            throw new IllegalArgumentException("value must be positive: " + value);
        }
        return value;
    }

    /**
     * Checks that offset and length select a range inside a sequence of the given size.
     *
     * @throws IndexOutOfBoundsException if the range does not fit
     */
    public static void indexRange(long size, long offset, long length) {
        if (offset < 0 || length < 0 || offset > size - length) {
            throw new IndexOutOfBoundsException("offset " + offset + " and length " + length
                    + " outside of size " + size);
        }
    }
}
