package com.torrotix.anthill3.web.tags;

import java.util.Map;

/**
 * An adapter between Synthetic beans and enum keys and values.
 *
 * {@link #get} will return the referenced value
 */
public final class EnumProperty implements SyntheticProperty {
    /**
     * The key must be a String; getName casts it and throws ClassCastException otherwise.
     */
    private final Map.Entry entry;

    public EnumProperty(Map.Entry entry) {
        this.entry = entry;
    }

    public String getName() {
        return (String) entry.getKey() ;
    }

    public Object get() {
        return entry.getValue();
    }

    public void set(Object value) {
        throw new UnsupportedOperationException();
    }
}
