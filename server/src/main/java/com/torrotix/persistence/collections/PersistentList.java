/*
 * Declares a List that also reports index-based and object-based changes against a baseline
 * snapshot, can reset that baseline with fixate(), and exposes a dirty check.
 */
package com.torrotix.persistence.collections;

import java.util.List;

public interface PersistentList<T> extends List<T> {

    ListEntry<T>[] getArray();
    
    ListEntry<T>[] getUpdatedArray();
    
    ListEntry<T>[] getInsertedArray();
    
    ListEntry<T>[] getDeletedArray();
    
    List<T> getNewObjects();
    
    List<T> getDeletedObjects();
    
    List<T> getDirtyObjects();
    
    List<T> getOriginal();
    
    void fixate();
    
    boolean isDirty();
}
