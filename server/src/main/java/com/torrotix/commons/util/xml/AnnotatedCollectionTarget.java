package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Target for a collection-valued property that adds items one at a time and iterates them. It
 * extends the raw AnnotatedTarget, so get and set work with Object.
 */
public interface AnnotatedCollectionTarget
extends AnnotatedTarget {

    /**
     * @param collection The collection to which the item should be added. If the
     *     collection is null, the 'real' implementation may return a new
     *     instance. The method returns true if the collection parameter can be used.
     */
    boolean add(Object item, Collection collection)
    throws MarshallingException;

    /**
     * @param collection The collection to use when retrieving.
     * @return Essentially: collection != null ? collection : new collection
     */
    Object getCollection(Collection collection)
    throws MarshallingException;

    /**
     * @return The type of item that this target collects.
     */
    Class getItemType();

    /**
     *
     * @param collection A collection.
     * @return An Iterator for the collection.
     */
    Iterator iterator(Object collection)
    throws MarshallingException;
}
