package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Comparator;
import java.util.Locale;

/**
 * Utility class for dealing with Case sensitivity
 */
@BridgeMethodsAdded
public enum Case {
    /** Case sensitive search */
    SENSITIVE {
        @Override
        public Comparator<String> comparator() {
            return new NaturalComparator<String>();
        }
    },

    /** Case insensitive search */
    INSENSITIVE {
        @Override
        public Comparator<String> comparator() {
            // Returns the one shared JDK comparator each time, while SENSITIVE builds a new
            // comparator per call.
            return String.CASE_INSENSITIVE_ORDER;
        }
    };

    public abstract Comparator<String> comparator();


    /**
     * @return  Determine default case sensitivity from the OS property
     */
    public static Case getSystemCaseSensitivity() {
        // Locale.US keeps the lowercasing independent of the default locale, so "WINDOWS" still
        // matches "windows" under locales with special casing rules.
        String os = System.getProperty("os.name").toLowerCase(Locale.US);
        if (os.indexOf("windows") != -1 || os.indexOf("vms") != -1) {
            return Case.INSENSITIVE;
        }
        else {
            return Case.SENSITIVE;
        }
    }

}
