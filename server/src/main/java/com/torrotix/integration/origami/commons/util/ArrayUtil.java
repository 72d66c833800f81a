package com.torrotix.integration.origami.commons.util;

import java.util.Arrays;

/**
 * Static helpers for arrays.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return a copy of the array, or null for null
     */
    public static String[] copy(String[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Makes room for more elements: returns the array itself when <code>length + extra</code>
     * elements fit, otherwise a copy at least twice as large holding the first <code>length</code>
     * elements.
     */
    public static long[] ensure(long[] array, int length, int extra) {
        int needed = length + extra;
        if (needed <= array.length) {
            return array;
        }
        return Arrays.copyOf(array, Math.max(needed, array.length * 2));
    }

    /**
     * @return the array itself when it has the given length, otherwise a copy of that length
     */
    public static long[] resize(long[] array, int length) {
        return array.length == length ? array : Arrays.copyOf(array, length);
    }
}
