/*
 * Static comparison helpers over raw Comparable values, plus two sentinels. INF compares greater
 * than every other object when it is the receiver, and NEG_INF compares less. Every boolean helper
 * and every min/max reducer goes through the first argument's compareTo, so the result depends on
 * which value is on the left.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

final class Comparables {
    /**
     * Only INF itself compares equal, and equals uses identity to match that.
     */
    static final Comparable INF = new Comparable() {
        public int compareTo(Object o) {
            int result = 1;
            if (o == INF) {
                result = 0;
            }
            return result;
        }
        
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
        
        @Override
        public String toString() {
            return "INF";
        }
    };
    
    /**
     * Mirror of INF: -1 against everything except itself.
     */
    static final Comparable NEG_INF = new Comparable() {
        public int compareTo(Object o) {
            int result = -1;
            if (o == NEG_INF) {
                result = 0;
            }
            return result;
        }
        
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
        
        @Override
        public String toString() {
            return "-INF";
        }
    };
    
    static boolean eq(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) == 0;
    }
    
    static boolean ge(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) >= 0;
    }
    
    static boolean gt(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) > 0;
    }
    
    static boolean le(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) <= 0;
    }
    
    static boolean lt(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) < 0;
    }
    
    /**
     * Throws on an empty collection, then folds pairwise from the first element, so among equal
     * values the earliest one is returned. For INF and 7, INF.compareTo(7) is 1, so INF wins.
     */
    static Comparable max(Collection comparables) {
        if (comparables.isEmpty()) {
            throw new IllegalArgumentException("comparables is empty");
        }
        
        Iterator i = comparables.iterator();
        Comparable max = (Comparable) i.next();
        while (i.hasNext()) {
            max = max(max, (Comparable) i.next());
        }
        return max;
    }
    
    /**
     * Ties go to c1, which keeps the collection fold stable.
     */
    static Comparable max(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) >= 0 ? c1 : c2;
    }
    
    static Comparable max(Comparable[] comparables) {
        return max(Arrays.asList(comparables));
    }
    
    /**
     * Throws on an empty collection; on ties it keeps the earlier element, as max does.
     */
    static Comparable min(Collection comparables) {
        if (comparables.isEmpty()) {
            throw new IllegalArgumentException("comparables is empty");
        }
        
        Iterator i = comparables.iterator();
        Comparable min = (Comparable) i.next();
        while (i.hasNext()) {
            min = min(min, (Comparable) i.next());
        }
        return min;
    }
    
    static Comparable min(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) <= 0 ? c1 : c2;
    }
    
    static Comparable min(Comparable[] comparables) {
        return min(Arrays.asList(comparables));
    }
    
    static boolean ne(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) != 0;
    }

    /**
     * Private, because the class holds only static helpers and constants.
     */
    private Comparables() {
    }
}
