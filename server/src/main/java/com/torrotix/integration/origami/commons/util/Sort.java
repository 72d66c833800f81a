/*
 * Each constant turns a base comparator into the comparator for its order. NONE and ASCENDING
 * return what Check.nonNull gives back for base. DESCENDING checks base the same way and then
 * returns its reverse.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collections;
import java.util.Comparator;

/**
 * Sort orders, each providing a comparator derived from a base comparator.
 */

@BridgeMethodsAdded
public enum Sort {
    
    NONE {
        @Override
        public <T> Comparator<T> comparator(final Comparator<T> base) {
            return Check.nonNull(base, "base");
        }
    },
    
    
    ASCENDING {
        @Override
        public <T> Comparator<T> comparator(final Comparator<T> base) {
            return Check.nonNull(base, "base");
        }
    },
    
    
    DESCENDING {
        @Override
        public <T> Comparator<T> comparator(final Comparator<T> base) {
            Check.nonNull(base, "base");
            // With a base that puts 1 before 2, the reversed comparator puts 2 before 1.
            return Collections.reverseOrder(base);
        }    
    };

    public abstract <T> Comparator<T> comparator(final Comparator<T> base);
}
