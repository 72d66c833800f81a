package com.torrotix.ubuild.domain.persistent;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.ObjectFieldState;

import java.util.HashSet;
import java.util.Set;

/**
 * An abstract class for objects that depend on persistent objects.
 * 
 */
public abstract class AbstractPersistentDependent
implements PersistentDependent {
    
    /** Used for cross-environment (C/S) serialization */
    private static final long serialVersionUID = -6139589300567333552L;

    /** There was a modification */
    public static final int MODIFIED            = 0x00000004;
    
    /** The parent of all this */
    @MetaDataIgnoreEquals private PersistentDependentOwner owner = null;
    
    /** The state */
    @MetaDataIgnoreEquals private int state = 0;
    
    /**
     * The original state of the object.
     */
    @MetaDataIgnoreEquals
    private ObjectFieldState originalState;
    
    /** Set of registered dependents */
    @MetaDataIgnoreEquals
    public Set<PersistentDependent> dependents = new HashSet<PersistentDependent>();

    
    /** 
     * Creates a new dependent.
     */
    protected AbstractPersistentDependent() {
    }
    
    /** 
     * @see com.torrotix.ubuild.domain.persistent.PersistentDependent#setOwner(
     * com.torrotix.ubuild.domain.persistent.PersistentDependentOwner)
     */
    public void setOwner(PersistentDependentOwner owner) {
        // The dependent leaves the old owner's set before joining the new one, so this method
        // keeps it in at most one owner.
        if (this.owner != null) {
            this.owner.removeDependent(this);
        }
        this.owner = owner;
        if (owner != null) {
            this.owner.registerDependent(this);
        }
    }
    
    /** 
     * @see com.torrotix.ubuild.domain.persistent.PersistentDependent#getOwner()
     */
    public PersistentDependentOwner getOwner() {
        return owner;
    }
    
    /** 
     * This dependent was changed, so set the flag, and notify the parent.
     */
    public void setDirty() {
        // The owner is marked dirty first, so a change reaches whatever registers the owner for
        // storage.
        if (owner != null) {
            owner.setDirty();
        }
        this.setDirty(true);
    }
    
    /** 
     * Sets or clears the modified flag.
     */
    public void setDirty(boolean cond) {
        if (cond) {
            // MODIFIED is 0x4, the same bit AbstractPersistent uses for dirty.
            state |= MODIFIED;
        }
        else {
            state &= ~MODIFIED;
        }
    }
    
    /** 
     * Gets the modified state of this object.
     */
    public boolean isDirty() {
        return (state & MODIFIED) != 0;
    }
    
    /** 
     * Store a Dependent on the Dependent
     * @param dependent The Dependent
     */
    public void registerDependent(PersistentDependent dependent) {
        dependents.add(dependent);
    }
    
    /** 
     * Remove a Dependent for the Dependent
     * @param dependent The Dependent
     */
    public void removeDependent(PersistentDependent dependent) {
        dependents.remove(dependent);
    }
    
    /** 
     * Gets the registered dependents as an array.
     */
    public PersistentDependent[] getDependentArray() {
        PersistentDependent[] array = new PersistentDependent[dependents.size()];
        dependents.toArray(array);
        return array;
    }

    /**
     * Snapshots the field values now, for comparison with a later getState.
     */
    public void storeOriginalState() {
        this.originalState = getState();
    }
    
    public ObjectFieldState getOriginalState() {
        return this.originalState;
    }
    
    /**
     * Gets the state of this object.
     * @return the extracted ObjectFieldState.
     */
    public ObjectFieldState getState() {
        // Extracted fresh on every call, never cached.
        ClassMetaData md = ClassMetaData.get(getClass());
        return md.extractState(this);
    }
}
