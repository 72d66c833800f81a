/*
 * Escapes text for use inside JavaScript string literals, one char at a time. escapeJs passes each
 * char to escapeChar and joins the results, so quotes, angle brackets, parentheses, backslash,
 * control characters and anything at or above 0x7F become backslash escapes, and other printable
 * ASCII passes through unchanged.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class JavascriptUtil {

    public static String escapeJs(String s) {
        // Null is rejected, but an empty string gives an empty result.
        if (s == null) {
            throw new IllegalArgumentException("The parameter s must be non-null.");
        }
        char[] chars = s.toCharArray();

        // The output is at least as long as the input, since each char expands to 1, 2 or 6
        // characters.
        StringBuffer result = new StringBuffer(chars.length);
        for (char c : chars) {
            result.append(escapeChar(c));
        }

        return result.toString();
    }

    public static char[] escapeChar(char c) {
        if ((c == '\'') || (c == '\"') || (c == '<') || (c == '>') || (c == '(') || (c == ')')) {
            String hex = Integer.toHexString(c).toUpperCase();
            // A char is at most 0xFFFF, so padding to four hex digits always gives exactly six
            // output characters.
            while (hex.length() < 4) {
                hex = "0" + hex;
            }

            char[] result = new char[hex.length() + 2];

            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);

            return result;
        }
        else if (c == '\b') {
            return new char[] { '\\', 'b' };
        }
        else if (c == '\f') {
            return new char[] { '\\', 'f' };
        }
        else if (c == '\n') {
            return new char[] { '\\', 'n' };
        }
        else if (c == 0x0000) {
            return new char[] { '\\', 'u', '0', '0', '0', '0' };
        }
        else if (c == '\r') {
            return new char[] { '\\', 'r' };
        }
        else if (c == '\t') {
            return new char[] { '\\', 't' };
        }
        else if (c == 0x000B) {
            return new char[] { '\\', 'v' };
        }
        else if (c == '\\') {
            return new char[] { '\\', '\\' };
        }
        else if ((c < 0x0020) || (c >= 0x007F)) { // control or non-ASCII characters
            String hex = Integer.toHexString(c).toUpperCase();
            while (hex.length() < 4) {
                hex = "0" + hex;
            }

            char[] result = new char[hex.length() + 2];

            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);

            return result;
        }
        else {
            return new char[] { c };
        }
    }
}
