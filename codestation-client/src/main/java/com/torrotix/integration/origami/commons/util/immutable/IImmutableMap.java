package com.torrotix.integration.origami.commons.util.immutable;

import java.util.Map;

/**
 * A map that never changes: the Map mutators throw UnsupportedOperationException, and
 * {@link #with(Object, Object)} and {@link #without(Object)} return new maps instead.
 */
public interface IImmutableMap<K, V> extends Map<K, V> {

    /**
     * @return a map with this one's mappings and the given one, which replaces any for the key
     */
    IImmutableMap<K, V> with(K key, V value);

    /**
     * @return a map without a mapping for the key (this map when it has none)
     */
    IImmutableMap<K, V> without(Object key);
}
