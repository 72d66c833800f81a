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
}
