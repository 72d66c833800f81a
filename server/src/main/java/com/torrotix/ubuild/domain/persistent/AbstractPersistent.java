package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.UnitOfWorkPersistentRegistrarProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An abstract persistent.
 * 
 */
public abstract class AbstractPersistent implements Persistent {
    
    private static transient Logger log = Logger.getLogger(AbstractPersistent.class);
    
    /** Used for cross-environment (C/S) serialization */
    private static final long serialVersionUID = 6622618485273881707L;
    
    /** The identity wrapper */
    @MetaDataIgnoreEquals private IdentityWrapper wrapper;
    
    /** The version */
    @MetaDataIgnoreEquals private long version = 0;
    
    /** The new/deleted/dirty state */
    @MetaDataIgnoreEquals private int state = 0;
    /**
     * Transient, so a deserialized object starts unbound from any UnitOfWork.
     */
    @MetaDataIgnoreEquals private transient UnitOfWork uow = null;
    
    /**
     * Transient as well; readObject recreates it.
     */
    @MetaDataIgnoreEquals private transient PersistentRegistrarProvider persistentRegistrarProvider;
    
    public Set<PersistentDependent> dependents;
    
    /** 
     * Creates a new persistent.  The object will be new.
     */
    protected AbstractPersistent() {
        this(true);
    }
    
    /** 
     * Creates a new persistent.
     * @param isNew <code>true</code> if this is a new object.
     */
    protected AbstractPersistent(boolean isNew) {
        this(new UnitOfWorkPersistentRegistrarProvider(), isNew);
    }
    
    /**
     * setNew only touches the state bits, so it can run before init.
     */
    protected AbstractPersistent(PersistentRegistrarProvider persistentRegistrarProvider, boolean isNew) {
        setNew(isNew);
        init();
        this.persistentRegistrarProvider = persistentRegistrarProvider;
    }

    protected void init() {
        this.wrapper = new IdentityWrapper();
        this.dependents = new HashSet<PersistentDependent>();
    }

    /**
     * Once bound, an object may be rebound only to the same UnitOfWork or unbound with null.
     * Switching to another UnitOfWork throws.
     */
    public void setUnitOfWork(UnitOfWork uowParam) {
        log.trace("setUnitOfWork() class: " + this.getClass().getName() + ", uow: " + uowParam);        
        if (uow != null) {
            if (!uow.equals(uowParam)) {
                if (uowParam != null) {
                    throw new IllegalStateException(
                            "Object already bound to a UnitOfWork:" + uow.toString() + 
                            ":" + uow.getBoundThreadName() + 
                            ".  Cannot change to UnitOfWork:" + uowParam.toString() + 
                            ":" + uowParam.getBoundThreadName() + 
                            ". Object is " + String.valueOf(this));
                }
                else {
                    uow = null;
                }
            }
        }
        else {
            uow = uowParam;
        }
    }

    public UnitOfWork getUnitOfWork() {
        return uow;
    }
    
    /**
     * The lock is released and the object evicted while still bound, and only then is the binding
     * cleared.
     */
    public void separateFromCurrentUnitOfWork() {
        if (uow != null) {
            uow.releaseObjectLock(this);
            uow.evict(this);
            setUnitOfWork(null);
        }
    }
    
    protected PersistentRegistrar getPersistentRegistrar() {
        return persistentRegistrarProvider.getPersistentRegistrar();
    }
    
    
    /** 
     * Gets this object's identity.
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getId()
     */
    public Long getId() {
        return getWrapper().getId();
    }

    /** 
     * @see com.torrotix.ubuild.domain.persistent.Persistent#setId(java.lang.Long)
     */
    public void setId(Long id) {
        // The wrapper may refuse an id change. The error is rethrown with the concrete class name
        // prefixed.
        try {
            getWrapper().setId(id);
        }
        catch (IllegalStateException e) {
            String msg = e.getMessage();
            throw new IllegalStateException(this.getClass().getName() +
                    ": " + msg);
        }
    }

    /** 
     * Gets this instance's identity wrapper.
     */
    public IdentityWrapper getWrapper() {
        return this.wrapper;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getName()
     */
    public String getName() {
        // The default name is the simple class name. toString shows it whenever it is non-empty.
        return this.getClass().getSimpleName();
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getVer()
     */
    public long getVer() {
        return version;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#setVer(long)
     */
    public void setVer(long version) {
        this.version = version;
    }

    /**
     * Returns a hash code value for this object.
     * @return int
     */
    public int hashCode() {
        // start with superclass hash code (as a long)
        long result = super.hashCode();
        // Without an id, the hash comes from Object, so it changes once an id is assigned. For
        // example, id 5 with a class hash of 100 gives 5 + 700 = 705, and with zero high bits the
        // fold leaves 705.
        if ((getWrapper() != null) && (getWrapper().getId() != null)) {
            // start with the ID as hash code
            result = getWrapper().getId().intValue();
            // make hash code unique to this object's type with a prime.
            result += 7 * getClass().hashCode();
        }
        // XOR shift the long value onto the integer hash code.
        return (int) (result ^ (result >>> 32));
    }

    /**
     * Returns <code>true</code> if the given object is the same type
     * as this object and has the same ID.
     * @param o object to compare
     * @return boolean <code>true</code> if equals
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || !getClass().equals(o.getClass())) {
            return false;
        }
        boolean result;
        final AbstractPersistent compare = (AbstractPersistent) o;
        // Same class with equal identity wrappers means equal, even for distinct instances.
        if ((getWrapper() == null) || !getWrapper().equals(compare.getWrapper())) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Sets this object to be new.
     */
    public void setNew() {
        this.setNew(true);
    }
    
    /**
     * Sets this object to be new or not, depending on the parameter.
     */
    public void setNew(boolean cond) {
        // State bits: 1 is new, 2 is deleted, 4 is dirty.
        if (cond) {
            state |= 1;
        }
        else {
            state &= ~1;
        }
    }
    
    /**
     * Gets the new state of this object.
     */
    public boolean isNew() {
        return (state & 1) != 0;
    }
    
    /**
     * Sets this object to deleted.
     */
    public void setDeleted() {
        this.setDeleted(true);
    }
    
    /**
     * Sets this object to be deleted or not, depending on the parameter.
     */
    public void setDeleted(boolean cond) {
        if (cond) {
            state |= 2;
            
            // A new object was never stored, so it is flagged but never registered for deletion.
            if (!isNew()) {
                getPersistentRegistrar().registerDeleted(this);
            }
        }
        else {
            state &= ~2;
        }
    }
    
    /**
     * Gets the deleted state of this object.
     */
    public boolean isDeleted() {
        return (state & 2) != 0;
    }
    
    /**
     * Sets this object to be dirty, which will cause it to be saved.
     */
    public void setDirty() {
        this.setDirty(true);
    }
    
    /**
     * Sets the dirty bit, registering the object for storage if set to dirty
     * and the object is not new.
     */
    public void setDirty(boolean cond) {
        if (cond) {
            state |= 4;
            
            // Only a stored object is registered on becoming dirty. A new object just keeps the
            // bit.
            if (!isNew()) {
                store();
            }
        }
        else {
            state &= ~4;
        }
    }
    
    /**
     * Gets the dirty state of this object.
     */
    public boolean isDirty() {
        return (state & 4) != 0;
    }
    
    /**
     * Stores this object.
     */
    public void store() {
        getPersistentRegistrar().register(this);
    }
    
    /**
     * Deletes this object.
     * @throws UnableToDeleteException 
     */
    public void delete()
    throws UnableToDeleteException {
        this.setDeleted(true);
    }
    
    /**
     * Resets the state of this Persistent to "clean" e.g off all flags.
     * @see com.torrotix.ubuild.domain.persistent.Persistent#resetState()
     */
    public void resetState() {
        // Clears all three flags, plus the dirty flag of direct dependents only. Their own
        // dependents are left as they are.
        state = 0;

        PersistentDependent[] array = getDependentArray();
        for (PersistentDependent element : array) {
            element.setDirty(false);
        }
    }
    
    /**
     * Objects to be stored BEFORE storing this object
     * @return Persistents to be stored BEFORE this one
     */
    public Persistent[] getPreCommitPersistentArray() {
        // Subclasses override this, but no sense making these abstract
        return null;
    }
    
    /**
     * Objects to be stored AFTER storing this object
     * @return Persistents to be stored AFTER this one
     */
    public Persistent[] getPostCommitPersistentArray() {
        // Subclasses override this, but no sense making these abstract
        return null;
    }
    
    /** 
     * Store a Dependents on the Persistent
     * @param dependent The Dependent
     */
    public void registerDependent(PersistentDependent dependent) {
        dependents.add(dependent);
    }
    
    /** 
     * Remove a Dependent for the Persistent
     * @param dependent The Dependent
     */
    public void removeDependent(PersistentDependent dependent) {
        dependents.remove(dependent);
    }
    
    /** 
     * Gets the registered dependents as an array.
     */
    public PersistentDependent[] getDependentArray() {
        // Returns a snapshot, so callers may iterate while dependents are added or removed.
        PersistentDependent[] array = new PersistentDependent[dependents.size()];
        dependents.toArray(array);
        return array;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        
        if (!StringUtil.isEmpty(getName())) {
            sb.append(" - ").append(getName());
        }
        // For example "Foo - bar (12.3)". An object with no id shows "(null.0)".
        sb.append(" (").append(getId()).append(".").append(getVer()).append(")");
        
        return sb.toString();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The provider is transient, so a deserialized object needs a fresh one before setDeleted
        // or store can register it.
        this.persistentRegistrarProvider = new UnitOfWorkPersistentRegistrarProvider();
    }

}
