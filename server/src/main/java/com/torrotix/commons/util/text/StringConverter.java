package com.torrotix.commons.util.text;

/*
 * Conversions from strings to other data types.
 */
public class StringConverter {
    /**
     * Convert a string to a Long, rounding any fractional part.
     */
    public static Long stringToLong(String value) {
        if (value == null) {
            return null;
        }

        // Unparseable text throws NumberFormatException. "2.5" gives 3, "-2.5" gives -2, "NaN"
        // gives 0, and out-of-range values clamp to the long limits.
        Double doubleValue = Double.valueOf(value);
        long longvalue = Math.round(doubleValue);
        return Long.valueOf(longvalue);
    }
}
