package com.torrotix.commons.util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Small string helpers that accept null wherever a string is expected.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return whether the string is null or has no characters
     */
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * @return the trimmed string, or null when that is empty
     */
    public static String trimToNull(String string) {
        return StringUtils.trimToNull(string);
    }

    /**
     * @return the string cut to at most {@code length} characters
     */
    public static String trimToLength(String string, int length) {
        return string == null || string.length() <= length ? string : string.substring(0, length);
    }

    /**
     * Compares ignoring case, null first.
     */
    public static int compareIgnoreCase(String a, String b) {
        return StringUtils.compareIgnoreCase(a, b);
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return StringUtils.startsWithIgnoreCase(string, prefix);
    }

    public static boolean endsWithIgnoreCase(String string, String suffix) {
        return StringUtils.endsWithIgnoreCase(string, suffix);
    }

    /**
     * @return the string with every occurrence of {@code target} replaced
     */
    public static String replace(String string, String target, String replacement) {
        return StringUtils.replace(string, target, replacement);
    }

    /**
     * @return the string with quotes, backslashes and control characters escaped as in Java
     */
    public static String escapeJava(String string) {
        return StringEscapeUtils.escapeJava(string);
    }

    public static String join(Object[] parts, String separator) {
        return StringUtils.join(parts, separator);
    }

    public static String join(Object[] parts, char separator) {
        return StringUtils.join(parts, separator);
    }
}
