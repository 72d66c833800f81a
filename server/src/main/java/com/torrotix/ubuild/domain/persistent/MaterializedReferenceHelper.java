/*
 * Gathers non-null persistents from single references, collections, lazy collections and arrays
 * into one list and returns them as an array. A lazy collection is skipped unless it is already
 * initialized, so it is never iterated before being loaded. Duplicates are kept, and order follows
 * the order of the calls.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.persistence.collections.LazyPersistentCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MaterializedReferenceHelper {
    
    private List<Persistent> list;
    
    public MaterializedReferenceHelper() {
        list = new ArrayList<Persistent>();
    }
    
    public void addIfNotNull(Persistent p) {
        if (p != null) {
            list.add(p);
        }
    }
    
    public void addIfNotNull(Collection<? extends Persistent> myList) {
        if (myList != null) {
            for (Persistent p : myList) {
                addIfNotNull(p);
            }
        }
    }
    
    public void addIfNotNull(LazyPersistentCollection<? extends Persistent> myList) {
        if (myList != null && myList.isInitialized()) {
            for (Persistent p : myList) {
                addIfNotNull(p);
            }
        }
    }
    
    public void addIfNotNull(Persistent[] array) {
        if (array != null) {
            // Arrays.asList wraps the array so the collection overload can be reused, and that
            // overload still skips null elements.
            addIfNotNull(Arrays.asList(array));
        }
    }
    
    public Persistent[] getArray() {
        return list.toArray(new Persistent[0]);
    }
}
