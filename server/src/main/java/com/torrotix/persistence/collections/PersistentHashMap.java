package com.torrotix.persistence.collections;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Changes are found by comparing the live map with an unmodifiable snapshot taken at construction
 * or fixate. Snapshot values are the same references, so a value changed in place is only reported
 * when it is a dirty AbstractPersistentDependent.
 */
public class PersistentHashMap<K,V> implements PersistentMap<K,V>, Serializable {
    private static final long serialVersionUID = -6962449313699739026L;

    /**
     * the backing data store
     */
    private final Map<K,V> key2value;

    /**
     * an unmodifiable Map of the K,V pairs that are currently stored in the database
     */
    private Map<K,V> original;

    /**
     * Constructor, populates from a source map
     *
     * @param sourceMap
     */
    public PersistentHashMap(Map<? extends K, ? extends V> sourceMap ) {
        // Both maps are copies, so later writes to sourceMap reach neither of them.
        key2value = new HashMap<K,V>(sourceMap);
        Map<K, V> original = new HashMap<K,V>(key2value);
        this.original = Collections.unmodifiableMap(original);
    }

    /**
     * Constructor
     */
    public PersistentHashMap() {
        key2value = new HashMap<K,V>();
        Map<K, V> original = new HashMap<K,V>();
        this.original = Collections.unmodifiableMap(original);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentMap#getUpdatedArray()
     */
    public MapEntry<K,V>[] getUpdatedArray() {
        /*
         * Both of the following conditions should be tested:
         * original.containsKey(key) && the value differs from the original value
         * or
         * value instanceof AbstractPersistentDependent<?> / AbstractPersistentDependent.isDirty()
         */
        List<Map.Entry<K,V>> updatedEntries = new ArrayList<Map.Entry<K,V>>();
        for (Map.Entry<K,V> entry : key2value.entrySet()) {
            K key = entry.getKey();
            // Keys absent from the snapshot are inserts, not updates, and are skipped here.
            if (original.containsKey(key)) {

                boolean added = false;
                V value = entry.getValue();
                V oldValue = original.get(key);

                // A value that differs from its snapshot value is reported once. The dirty check
                // below only runs for equal values, so no entry is listed twice.
                if (!ObjectUtil.isEqual(value, oldValue)) {
                    updatedEntries.add(new MapEntry<K, V>(entry));
                    added = true;
                }
                    /*
                     * only do this if we didn't add it already!!!
                     */
                else if (value instanceof AbstractPersistentDependent &&

                        ((AbstractPersistentDependent) value).isDirty()) {

                    updatedEntries.add(new MapEntry<K, V>(entry));
                }

            }
        }
        return updatedEntries.toArray(new MapEntry[0]);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentMap#getInsertedArray()
     */
    public MapEntry<K,V>[] getInsertedArray() {
        /*
         * return entries in "this" not present in "original"
         */

        // entries in "key2value" not present in "original"
        Map<K, V> key2valueCopy = new HashMap<K, V>(key2value);
        // Removing through the copy's key set drops those mappings from the copy only; key2value
        // is untouched.
        key2valueCopy.keySet().removeAll(original.keySet());

        List<Map.Entry<K, V>> mapEntryList = new ArrayList<Map.Entry<K, V>>();
        Map.Entry<K,V> entry = null;
        for (Iterator<Map.Entry<K,V>> itr = key2valueCopy.entrySet().iterator(); itr.hasNext();) {
            entry = itr.next();
            mapEntryList.add(new MapEntry<K, V>(entry));
        }

        MapEntry<K, V>[] result = new MapEntry[mapEntryList.size()];
        result = mapEntryList.toArray(result);
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentMap#getDeletedArray()
     */
    public MapEntry<K,V>[] getDeletedArray() {
        /*
         * return entries in "original" not present in "this"
         */


        // entries in "original" not present in "key2value"
        Map<K, V> originalCopy = new HashMap<K, V>(original);
        // These are snapshot keys that no longer exist; the entries carry the snapshot values.
        originalCopy.keySet().removeAll(key2value.keySet());

        List<Map.Entry<K, V>> mapEntryList = new ArrayList<Map.Entry<K, V>>();
        Map.Entry<K,V> entry = null;
        for (Iterator<Map.Entry<K,V>> itr = originalCopy.entrySet().iterator(); itr.hasNext();) {
            entry = itr.next();
            mapEntryList.add(new MapEntry<K, V>(entry));
        }

        MapEntry<K, V>[] result = new MapEntry[mapEntryList.size()];
        result = mapEntryList.toArray(result);
        return result;
    }

    /**
     * Commits the current state of this collection.
     */
    public void fixate() {
        // A new copy is taken, so the previous snapshot is never mutated. Dependents' dirty flags
        // are left as they are.
        Map<K, V> original = new HashMap<K,V>(key2value);
        this.original = Collections.unmodifiableMap(original);
    }

    /**
     * @see java.util.Map#size()
     */
    public int size() {
        return key2value.size();
    }

    /**
     * @see java.util.Map#clear()
     */
    public void clear() {
        key2value.clear();
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return key2value.isEmpty();
    }

    /**
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        return key2value.containsKey(key);
    }

    /**
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return key2value.containsValue(value);
    }

    /**
     * @see java.util.Map#values()
     */
    public Collection<V> values() {
        // values, entrySet and keySet are live views, so removals through them change key2value
        // and show up in the diff.
        return key2value.values();
    }

    /**
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends K, ? extends V> t) {
        key2value.putAll(t);
    }

    /**
     * @see java.util.Map#entrySet()
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return key2value.entrySet();
    }

    /**
     * @see java.util.Map#keySet()
     */
    public Set<K> keySet() {
        return key2value.keySet();
    }

    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    public V get(Object key) {
        return key2value.get(key);
    }

    /**
     * @see com.torrotix.persistence.collections.PersistentMap#getOriginal(java.lang.Object)
     */
    public V getOriginal(K key) {
        return original.get(key);
    }

    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    public V remove(Object key) {
        return key2value.remove(key);
    }
    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public V put(K key, V value) {
        return key2value.put(key,value);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentMap#isDirty()
     */
    public boolean isDirty() {
        // Unlike the list, equal sizes do not rule out inserts and deletes. Replacing key a with
        // key b keeps the size and reports one of each.
        if (size() != original.size()) {
            return true;
        }
        MapEntry<K,V>[] updatedArray = getUpdatedArray();
        MapEntry<K,V>[] insertedArray = getInsertedArray();
        MapEntry<K,V>[] deletedArray = getDeletedArray();
        return !((insertedArray.length == 0) && (deletedArray.length == 0) && (updatedArray.length == 0));
    }

}
