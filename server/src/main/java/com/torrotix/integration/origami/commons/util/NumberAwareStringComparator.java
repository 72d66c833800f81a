package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator that understands numbers in strings such that 1 - 10 will sort in numeric order.
 * <p>
 * Essentially, whenever the comparison encounters two number fragments, it performs a numerical comparison.
 */
@BridgeMethodsAdded
public class NumberAwareStringComparator
    implements Comparator<String>, Serializable {

    /**
     * A revision version number, required by the Serializable interface.
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    public int compare(String string1, String string2) {
        Check.nonNull(string1, "string1");
        Check.nonNull(string2, "string2");

        int pos1 = 0;
        int pos2 = 0;

        int result = 0;

        while ((pos1 < string1.length()) && (pos2 < string2.length()) && (result == 0)) {
            char char1 = string1.charAt(pos1);
            char char2 = string2.charAt(pos2);

            // Runs of digits are compared by value, so "a2" sorts before "a10" because the run "2"
            // is shorter than "10".
            if (Character.isDigit(char1) && Character.isDigit(char2)) {
                String sub1 = getNumericRun(string1, pos1);
                String sub2 = getNumericRun(string2, pos2);
                result = compareNumericStrings(sub1, sub2);

                pos1 += sub1.length();
                pos2 += sub2.length();
            }
            else if (Character.isDigit(char1)) {
                result = -1;
            }
            else if (Character.isDigit(char2)) {
                result = 1;
            }
            else {
                // chars are 16-bit, so this difference cannot overflow an int.
                result = char1 - char2;
                pos1++;
                pos2++;
            }
        }

        if (result == 0) {
            result = (string1.length() - pos1) - (string2.length() - pos2);
        }

        return result;
    }

    protected String getNumericRun(String value, int pos) {
        int end;
        for (end = pos; end < value.length(); end++) {
            if (!Character.isDigit(value.charAt(end))) {
                break;
            }
        }

        return value.substring(pos, end);
    }

    protected int compareNumericStrings(String string1, String string2) {
        if (string1.equals(string2)) {
            return 0; // shortcut if the strings match
        }

        String skip1 = string1;
        // Leading zeros are stripped but one digit is always kept, so "000" becomes "0" rather
        // than empty.
        while ((skip1.length() > 1) && (skip1.charAt(0) == '0')) {
            skip1 = skip1.substring(1);
        }

        String skip2 = string2;
        while ((skip2.length() > 1) && (skip2.charAt(0) == '0')) {
            skip2 = skip2.substring(1);
        }

        // After stripping, the longer run is the larger number, e.g. "0100" vs "99" gives 3 - 2 =
        // 1.
        if (skip1.length() != skip2.length()) {
            return skip1.length() - skip2.length();
        }

        int result = skip1.compareTo(skip2);
        if (result == 0) {
            // if two numbers are the same size and compare identically, prefer the one with fewer leading zeros. this
            // means the strings are almost identical, other than having some number of leading zeros
            result = string1.length() - string2.length();
        }

        return result;
    }
}
