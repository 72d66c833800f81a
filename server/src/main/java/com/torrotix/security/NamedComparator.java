package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders named security objects by name, ignoring case; a null object or name sorts first.
 */
public class NamedComparator implements Comparator<Named>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Named o1, Named o2) {
        String name1 = (o1 == null) ? null : o1.getName();
        String name2 = (o2 == null) ? null : o2.getName();
        if (name1 == null || name2 == null) {
            return (name1 == null ? 0 : 1) - (name2 == null ? 0 : 1);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
    }
}
