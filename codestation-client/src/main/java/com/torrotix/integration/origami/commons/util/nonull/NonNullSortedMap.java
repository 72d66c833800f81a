/*
 * Sorted map view that checks key and value with Check.nonNull before each put, forwards ordering
 * queries to the delegate, and rewraps every range view. Because headMap, subMap and tailMap
 * return new NonNullSortedMap instances over the delegate's ranges, a put through any view is
 * checked and lands in the underlying map.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

@BridgeMethodsAdded
final class NonNullSortedMap<K, V> extends AbstractMap<K, V> implements SortedMap<K, V>, Serializable, NonNull {
    private static final long serialVersionUID = 1L;

    private final SortedMap<K, V> delegate;

    NonNullSortedMap(SortedMap<K, V> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public V put(K key, V value) {
        Check.nonNull(key, "key");
        Check.nonNull(value, "value");
        return delegate.put(key, value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The delegate's entry set follows key order under the SortedMap contract, so this view
        // iterates sorted, and adds to it are checked by NonNullSet.
        return new NonNullSet<Map.Entry<K, V>>(delegate.entrySet());
    }

    @Override
    public Comparator<? super K> comparator() {
        return delegate.comparator();
    }

    @Override
    public K firstKey() {
        return delegate.firstKey();
    }

    @Override
    public SortedMap<K, V> headMap(K toKey) {
        return new NonNullSortedMap<K, V>(delegate.headMap(toKey));
    }

    @Override
    public K lastKey() {
        return delegate.lastKey();
    }

    @Override
    public SortedMap<K, V> subMap(K fromKey, K toKey) {
        return new NonNullSortedMap<K, V>(delegate.subMap(fromKey, toKey));
    }

    @Override
    public SortedMap<K, V> tailMap(K fromKey) {
        return new NonNullSortedMap<K, V>(delegate.tailMap(fromKey));
    }
}
