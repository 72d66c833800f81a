/*
 * A Map whose contents can be fetched on demand. Built from a Delegate, it holds no backing
 * PersistentHashMap until initialize runs the delegate through the current UnitOfWork and wraps
 * the Map it returns. The other constructors load at once from a source map. entrySet and put go
 * through getMap, and AbstractMap builds its other operations on them, so any map access forces
 * the load. The inserted, updated and deleted queries, fixate and isDirty answer as unchanged
 * without loading. With an owner, PersistentDependent keys and values found at load time receive
 * that owner.
 */
package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.persistent.PersistentDependentOwner;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class LazyPersistentHashMap<K,V> extends AbstractMap<K,V>
        implements PersistentMap<K,V>, Serializable, LazyPersistentMap<K, V> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 0L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private Delegate delegate = null;
    /**
     * Set only by the two-argument delegate constructor; applied during initialize to keys and
     * values present at that moment.
     */
    private PersistentDependentOwner owner = null;
    
    /**
     * Null means not yet loaded, which is what isInitialized tests.
     */
    private PersistentHashMap<K,V> key2Value = null;
    
    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashMap() {
        // An empty source map makes the map loaded and empty from the start, with no delegate ever
        // consulted.
        this(Collections.<K, V>emptyMap());
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashMap(Map<? extends K, ? extends V> sourceMap) {
        super();
        delegate = null;
        key2Value = new PersistentHashMap<K, V>(sourceMap);
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashMap(Delegate delegate) {
        super();

        this.delegate = delegate;
        key2Value = null;
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashMap(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
    }

    //----------------------------------------------------------------------------------------------
    protected PersistentHashMap<K,V> getMap() {
        initialize();
        return key2Value;
    }


    //==============================================================================================
    @Override
    public boolean isInitialized() {
        return key2Value != null;
    }

    //==============================================================================================
    @Override
    public void initialize() {
        if (!isInitialized()) {
            // A null delegate, possible only through the delegate constructors, produces an empty
            // map instead of a query; if the query throws, key2Value stays null and a later access
            // retries.
            if (delegate == null) {
                key2Value = new PersistentHashMap<K, V>();
            }
            else {
                key2Value = new PersistentHashMap<K, V>(executeDelegate(delegate));
            }
            if (owner != null) {
                Set<Entry<K, V>> entrySet = key2Value.entrySet();
                if (entrySet != null) {
                    for (Entry<K, V> entry : entrySet) {
                        K key = entry.getKey();
                        // Keys and values are checked separately, so an entry can have its key,
                        // its value, both or neither given the owner.
                        if (key != null && key instanceof PersistentDependent) {
                            ((PersistentDependent)key).setOwner(owner);
                        }
                        V value = entry.getValue();
                        if (value != null && value instanceof PersistentDependent) {
                            ((PersistentDependent)value).setOwner(owner);
                        }
                    }
                }
            }
        }
    }

    //**********************************************************************************************
    // PersistentMap
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public MapEntry<K,V>[] getUpdatedArray() {
        if (!isInitialized()) {
            // An unloaded map cannot have changed, so it returns a new empty array instead of
            // loading; the inserted and deleted queries below do the same.
            return newMapEntryArray();
        }
        return getMap().getUpdatedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public MapEntry<K,V>[] getInsertedArray() {
        if (!isInitialized()) {
            return newMapEntryArray();
        }
        return getMap().getInsertedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public MapEntry<K,V>[] getDeletedArray() {
        if (!isInitialized()) {
            return newMapEntryArray();
        }
        return getMap().getDeletedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public V getOriginal(K key) {
        // Unlike the other tracking queries, this one loads the map first, so calling it on an
        // unloaded map runs the delegate.
        return getMap().getOriginal(key);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void fixate() {
        if (isInitialized()) {
            getMap().fixate();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isDirty() {
        // The short-circuit keeps isDirty from loading an untouched map.
        return isInitialized() && getMap().isDirty();
    }


    //**********************************************************************************************
    // AbstractMap
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public Set<Entry<K,V>> entrySet() {
        // AbstractMap builds get, containsKey, remove, size and the key and value views on
        // entrySet, so all of them load the map through this call.
        return getMap().entrySet();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public V put(K key, V value) {
        return getMap().put(key, value);
    }

    //**********************************************************************************************
    // Implementation
    //**********************************************************************************************

    //==============================================================================================
    @SuppressWarnings("unchecked")
    MapEntry<K,V>[] newMapEntryArray() {
        return new MapEntry[0];
    }

    //==============================================================================================
    Map<K, V> executeDelegate(Delegate delegate) {
        try {
            // The delegate's result must be a Map; any other type fails this cast with
            // ClassCastException.
            return (Map<K, V>)UnitOfWork.getCurrent().executeDelegate(delegate);
        }
        catch (PersistenceException e) {
            // Map methods cannot declare the checked PersistenceException, so it is rethrown as
            // the unchecked PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }

}
