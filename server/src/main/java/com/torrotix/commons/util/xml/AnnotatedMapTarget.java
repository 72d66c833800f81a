package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.util.Iterator;
import java.util.Map;

/**
 * Map-valued counterpart of AnnotatedCollectionTarget. Being generic, its get and set work with
 * Map<K,V> and its entries are typed by key and value.
 */
public interface AnnotatedMapTarget<K, V>
extends AnnotatedTarget<Map<K,V>> {

    /**
     * @param key The key under which the item should be stored.
     * @param item The item to put.
     * @param map The collection to which the item should be added. If the
     *     collection is null, the 'real' implementation may return a new
     *     instance.
     */
    Object put(K key, V item, Map<K,V> map)
    throws MarshallingException;

    /**
     * @param map The collection to use when retrieving.
     * @return Essentially: map != null ? map : new map
     */
    Map<K,V> getMap(Map<K,V> map)
    throws MarshallingException;

    /**
     * @return The type of key that this target uses.
     */
    Class<K> getKeyType();

    /**
     * @return The type of item that this target collects.
     */
    Class<V> getValueType();

    /**
     *
     * @param map A collection.
     * @return An Iterator for the collection.
     */
    Iterator<Map.Entry<K,V>> iterator(Map<K,V> map)
    throws MarshallingException;
}
