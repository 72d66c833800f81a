/*
 * Copies the key and value out of a map entry when it is built, so the pair outlives changes to
 * the source map or its entry. It compares and hashes like any Map.Entry, so it can be mixed with
 * or looked up against entries from JDK maps. Only the value can change afterwards.
 */
package com.torrotix.persistence.collections;

import java.util.Map;

/**
 * A key and value taken from a map entry, kept after the map changes.
 */
public class MapEntry<K,V> implements Map.Entry<K,V> {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final K key;
    private V value;

    //----------------------------------------------------------------------------------------------
    public MapEntry(Map.Entry<K,V> entry) {
        this.key = entry.getKey();
        // Read once here: later changes to the source entry are not seen, and setValue changes
        // only this copy, never the source map.
        this.value = entry.getValue();
    }

    //----------------------------------------------------------------------------------------------
    public K getKey() {
        return key;
    }

    //----------------------------------------------------------------------------------------------
    public V getValue() {
        return value;
    }

    //----------------------------------------------------------------------------------------------
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails the instanceof test and gives false.
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?,?> other = (Map.Entry<?,?>) o;
        // Any Map.Entry implementation is accepted, not only MapEntry, and null keys or values
        // match only null.
        return (key == null ? other.getKey() == null : key.equals(other.getKey()))
                && (value == null ? other.getValue() == null : value.equals(other.getValue()));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // XOR of the key and value hashes, with null counting as 0, as Map.Entry specifies; e.g.
        // key hash 5 and value hash 3 give 6.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
}
