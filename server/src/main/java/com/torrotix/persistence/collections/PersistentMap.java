/*
 * Declares a Map contract that adds updated, inserted and deleted entry arrays, a fixate() step, a
 * dirty check and a per-key getOriginal lookup.
 */
package com.torrotix.persistence.collections;

import java.util.Map;

public interface PersistentMap<K, V> extends Map<K, V> {
    MapEntry<K, V>[] getUpdatedArray();
    
    MapEntry<K, V>[] getInsertedArray();
    
    MapEntry<K, V>[] getDeletedArray();
    
    void fixate();
    
    boolean isDirty();
    
    V getOriginal(K key);
}
