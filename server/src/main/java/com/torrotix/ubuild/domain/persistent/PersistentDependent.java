/*
 * An object that knows its PersistentDependentOwner, exposes its field-state snapshot, and can own
 * dependents of its own.
 */
package com.torrotix.ubuild.domain.persistent;

public interface PersistentDependent extends PersistentDependentOwner, FieldStateAccessible {

    public void setOwner(PersistentDependentOwner owner);
    
    public PersistentDependentOwner getOwner();
    
}
