/*
 * Declares a Set contract with inserted, deleted and updated Set views, a fixate() step and a
 * dirty check; the two Object-array accessors are marked deprecated.
 */
package com.torrotix.persistence.collections;

import java.util.Set;

public interface PersistentSet<T> extends Set<T> {
    public Set<T> getInsertedSet();
    
    public Set<T> getDeletedSet();
    
    public Set<T> getUpdatedSet();
    
    @Deprecated
    public Object[] getInsertedArray();
    
    @Deprecated
    public Object[] getDeletedArray();
    
    public void fixate();
    
    public boolean isDirty();
}
