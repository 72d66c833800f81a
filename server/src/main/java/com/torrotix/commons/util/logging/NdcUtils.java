package com.torrotix.commons.util.logging;

import org.apache.log4j.NDC;

/**
 * Helps you manipulate the NDC String.
 *
 * An NDC string may contain multiple elements.
 * Each element is separated by a space.
 */
public final class NdcUtils {
    /**
     * @return The first element of the NDC String or null
     */
    static public String head(String ndc) {
        // Null gives null and a string without a space gives the whole string, e.g. "a b c" gives
        // "a".
        String result = ndc;

        if (ndc != null) {
            final int i = ndc.indexOf(' ');
            if (i != -1) {
                result = ndc.substring(0, i);
            }
        }

        return result;
    }

    /**
     * @return The second through last elements of the NDC String or null
     */
    static public String tail(String ndc) {
        String result = null;

        if (ndc != null) {
            // i is 0 when there is no space. "a b c" gives "b c", while "a" and "a " give null.
            // Repeated spaces are kept, so "a  b" gives " b".
            final int i = ndc.indexOf(' ') + 1;
            if (i != 0 && i < ndc.length()) {
                result = ndc.substring(i);
            }
        }

        return result;
    }

    /**
     * Push all the elements of the first parameter onto the NDC stack.
     */
    static public void pushMany(String ndc) {
        if (ndc != null) {
            String tail = ndc;

            // Each space-separated element is pushed separately, so "wf 3" is restored as a
            // two-level stack.
            do {
                String head = NdcUtils.head(tail);
                NDC.push(head);

                tail = NdcUtils.tail(tail);
            }
            while (tail != null);
        }
    }

    /**
     * Replace the NDC stack with the elements comprising the parameter.
     */
    static public void replace(String ndc) {
        // log4j's NDC.remove discards the calling thread's whole stack before the new elements are
        // pushed.
        NDC.remove();

        if (ndc != null) {
            NdcUtils.pushMany(ndc);
        }
    }

    /**
     * Pop the first element, replace the remainder.
     *
     * @return The removed first element
     */
    static public String popHead() {
        // Example: stack "wf 3 x" returns "wf" and leaves "3 x". An empty stack returns null and
        // stays empty.
        final String ndc = NDC.get();
        final String head = NdcUtils.head(ndc);
        final String tail = NdcUtils.tail(ndc);

        NdcUtils.replace(tail);

        return head;
    }

    /*-------------------------------------------------------------------------
     * Utility Class
     *-----------------------------------------------------------------------*/
    /**
     * Disable instantiation of utility class.
     */
    private NdcUtils() {
    }
}
