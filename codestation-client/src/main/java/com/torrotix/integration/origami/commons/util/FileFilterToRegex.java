package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.regex.Pattern;

/**
 * Utility methods to transform glob-style file filter expressions into regular expressions.
 */
@BridgeMethodsAdded
public class FileFilterToRegex {

    /**
     * <p>
     * Check if a filter is the trivial "**&#x2f;*", which will match everything.
     * </p>
     */
    public static boolean isMatchAll(String filter) {
        return "**/*".equals(normalize(filter));
    }

    /**
     * Create a pattern from a glob-style file filter expression.
     * 
     * @param filter
     *            the filter expression
     * @return the compiled pattern
     */
    public static Pattern convert(String filter) {
        return convert(filter, 0);
    }

    /**
     * Create a pattern from a glob-style file filter expression.
     * 
     * @param filter
     *            the filter expression
     * @param flags
     *            flags to use for the pattern compilation
     * @return the compiled pattern
     */
    public static Pattern convert(String filter, int flags) {
        filter = normalize(filter);

        StringBuilder result = new StringBuilder();
        StringBuilder trailing = new StringBuilder();
        
        // handle "**/*"
        if ("**/*".equals(filter)) {
            result.append(".*");
            filter = "";
        }

        // handle trailing "/**/*"
        if (filter.endsWith("/**/*")) {
            filter = filter.substring(0, filter.length() - 5);
            if (filter.startsWith("**/")) {
                trailing.append("([\\\\/].*)?$");
            } else {
                trailing.append("([\\\\/].*)$");
            }
        }
        
        // handle remaining globstars
        int index = filter.indexOf("**/");
        if (index != -1) {
            do {
                index = filter.indexOf("**/");
                if (index != -1) {
                    for (int i = 0; i < index; i += 1) {
                        result.append(interpetCharacter(filter.charAt(i)));
                    }
                    result.append("([^\\\\/]*[\\\\/])*");
                    filter = filter.substring(index + 3);
                }
            } while (index != -1);
            for (int i = 0; i < filter.length(); i += 1) {
                result.append(interpetCharacter(filter.charAt(i)));
            }
        }
        else {
            for (int i = 0; i < filter.length(); i += 1) {
                result.append(interpetCharacter(filter.charAt(i)));
            }
        }
        result.append(trailing);
        return Pattern.compile(result.toString(), flags);
    }

    /**
     * <p>
     * Get the regex pattern for a single character. May return 1 or more characters (wildcards).
     * </p>
     * 
     * @param c
     *            the character to process
     * @return the character(s) to use for the character
     */
    private static String interpetCharacter(char c) {
        String result = null;
        
        if (c == '*') {
            // Single-character and single-segment wildcards never cross a separator.
            result = "[^\\\\/]*";
        }
        else if (c == '?') {
            result = "[^\\\\/]";
        }
        else if (c == '\\' || c == '/') {
            // A run of either separator matches as one, so "a//b" and "a\b" both match the filter
            // "a/b".
            result = "[\\\\/]+";
        }
        else if (c == '{' || c == '}' || c == '(' || c == ')' || c == '[' || c == ']'
                || c == '|' || c == '+' || c == '-' || c == '^' || c == '&' || c == '.'
                || c == '$') {
            result = "\\" + c;
        }
        else {
            result = "" + c;
        }
        return result;
    }

    /**
     * <p>
     * Clean up the file filter expression:
     * </p>
     * <ul>
     * <li>trim it</li>
     * <li>trim leading and trailing slashes</li>
     * <li>change backslashes to forward slashes</li>
     * </ul>
     * 
     * @return the cleaned up string
     */
    private static String normalize(String filter) {
        // A null or blank filter becomes "". That converts to an empty pattern, which matches only
        // an empty path, and isMatchAll returns false for it.
        if (filter == null || filter.trim().length() == 0) {
            return "";
        }
        String result = filter.trim()
                .replace('\\', '/');
        result = result.replaceAll("/+$", "");
        result = result.replaceAll("^/+", "");
        
        if (result.equals("**") || result.endsWith("/**")) {
            result += "/*";
        }
        return result;
    }
}
