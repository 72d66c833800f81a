/*
 * Keeps mappings in a private HashMap no caller can reach, and answers each change with a new
 * instance built on a copy, so an instance's contents stay fixed. Reads go straight to that map;
 * AbstractMap derives equals, hashCode and the views from entrySet.
 */
package com.torrotix.integration.origami.commons.util.immutable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An immutable hash map. Each change copies the mappings, so it suits small maps that are read far
 * more often than changed.
 */
public final class ImmutableHashMap<K, V> extends AbstractMap<K, V> implements IImmutableMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<K, V> map;

    public static <K, V> ImmutableHashMap<K, V> empty() {
        return new ImmutableHashMap<K, V>(new HashMap<K, V>());
    }

    /**
     * @return a map holding a copy of the given mappings
     */
    public static <K, V> ImmutableHashMap<K, V> create(Map<? extends K, ? extends V> mappings) {
        return new ImmutableHashMap<K, V>(new HashMap<K, V>(mappings));
    }

    /**
     * Takes the map without copying; both factories pass one made just for it.
     */
    private ImmutableHashMap(Map<K, V> map) {
        this.map = map;
    }

    @Override
    public ImmutableHashMap<K, V> with(K key, V value) {
        // Copies even when nothing changes: with("a", 2) on {a=1} yields a new {a=2}, and this one
        // stays {a=1}.
        Map<K, V> copy = new HashMap<K, V>(map);
        copy.put(key, value);
        return new ImmutableHashMap<K, V>(copy);
    }

    @Override
    public ImmutableHashMap<K, V> without(Object key) {
        // Uses containsKey rather than get, so a key mapped to null still counts as present; an
        // absent key costs no copy.
        if (!map.containsKey(key)) {
            return this;
        }
        Map<K, V> copy = new HashMap<K, V>(map);
        copy.remove(key);
        return new ImmutableHashMap<K, V>(copy);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }
}
