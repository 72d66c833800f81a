package com.torrotix.ubuild.web.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map kept in insertion order that drops its oldest entry once it holds more than
 * {@link #MAX_SIZE} entries, so values kept in a session cannot grow without bound.
 */
public class MaxSizedMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public static final int MAX_SIZE = 100;

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_SIZE;
    }
}
