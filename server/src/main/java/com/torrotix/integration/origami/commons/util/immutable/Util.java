/*
 * Static helpers that give immutable lists the behaviour java.util.List specifies: each takes the
 * collection, or its iterator and size, so a list class can hand its Object and toArray methods
 * over here.
 */
package com.torrotix.integration.origami.commons.util.immutable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The List contract's toString, hashCode, equals and toArray, for immutable lists that do not
 * extend the java.util abstract classes.
 */
final class Util {

    private Util() {
    }

    /**
     * @return "[a, b, c]"
     */
    static String toString(Collection<?> collection, Iterator<?> iterator) {
        StringBuilder result = new StringBuilder("[");
        while (iterator.hasNext()) {
            Object element = iterator.next();
            // A collection holding itself is printed as a marker instead of recursing into its own
            // toString forever.
            result.append(element == collection ? "(this Collection)" : String.valueOf(element));
            if (iterator.hasNext()) {
                result.append(", ");
            }
        }
        return result.append(']').toString();
    }

    /**
     * @return the hash code List.hashCode specifies
     */
    static int hashCode(List<?> list) {
        int hash = 1;
        for (Object element : list) {
            // Same fold as List.hashCode: elements hashing to 2 and 3 give 31 * (31 * 1 + 2) + 3 =
            // 1026, and null counts as 0.
            hash = 31 * hash + (element == null ? 0 : element.hashCode());
        }
        return hash;
    }

    /**
     * @return whether the object is a list with equal elements in the same order
     */
    static boolean equals(List<?> list, Object object) {
        if (list == object) {
            return true;
        }
        // Sizes are compared first, so the other list's iterator has an element for each of this
        // list's.
        if (!(object instanceof List) || ((List<?>) object).size() != list.size()) {
            return false;
        }
        Iterator<?> other = ((List<?>) object).iterator();
        for (Object element : list) {
            if (!equals(element, other.next())) {
                return false;
            }
        }
        return true;
    }

    static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    static Object[] toArray(int size, Iterator<?> iterator) {
        Object[] result = new Object[size];
        for (int i = 0; i < size; i++) {
            result[i] = iterator.next();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <E> E[] toArray(int size, Iterator<?> iterator, E[] array) {
        // Reuses the caller's array when it is large enough, else allocates one of the same
        // component type.
        E[] result = array.length >= size ? array
            : (E[]) Array.newInstance(array.getClass().getComponentType(), size);
        for (int i = 0; i < size; i++) {
            result[i] = (E) iterator.next();
        }
        // Marks the end in a larger array: with length 5 and size 3, index 3 becomes null and
        // index 4 is left as it was.
        if (result.length > size) {
            result[size] = null;
        }
        return result;
    }
}
