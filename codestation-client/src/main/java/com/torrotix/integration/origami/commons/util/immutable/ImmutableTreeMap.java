package com.torrotix.integration.origami.commons.util.immutable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeMap;

/**
 * An immutable sorted map. Each change copies the mappings, so it suits small maps that are read far
 * more often than changed.
 */
public final class ImmutableTreeMap<K, V> extends AbstractMap<K, V> implements IImmutableMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeMap<K, V> map;

    /**
     * @return an empty map whose keys are ordered, and compared for equality, by the comparator
     */
    public static <K, V> ImmutableTreeMap<K, V> empty(Comparator<? super K> comparator) {
        return new ImmutableTreeMap<K, V>(new TreeMap<K, V>(comparator));
    }

    private ImmutableTreeMap(TreeMap<K, V> map) {
        this.map = map;
    }

    @Override
    public ImmutableTreeMap<K, V> with(K key, V value) {
        TreeMap<K, V> copy = new TreeMap<K, V>(map);
        copy.put(key, value);
        return new ImmutableTreeMap<K, V>(copy);
    }

    @Override
    public ImmutableTreeMap<K, V> without(Object key) {
        if (!map.containsKey(key)) {
            return this;
        }
        TreeMap<K, V> copy = new TreeMap<K, V>(map);
        copy.remove(key);
        return new ImmutableTreeMap<K, V>(copy);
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
