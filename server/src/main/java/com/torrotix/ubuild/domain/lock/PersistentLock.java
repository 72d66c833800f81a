/*
 * Keeps a lock's state as a persistent object: the acquirer as a handle, the locked resources, and
 * the subset held exclusively. The mutators keep every exclusive entry inside the resource list
 * and mark the object dirty only when something changes. The acquirer object is transient and is
 * resolved from its handle on first use. toLock builds a runtime Lock from this state for the
 * LockManager.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A persistent lock. It can be converted to a Lock and used in the
 * LockManager.
 */
public class PersistentLock
extends AbstractPersistent {
    /**
     * Set only through setManagerHandle, which does not mark the object dirty; passed into the
     * Lock by toLock.
     */
    protected LockManagerHandle managerHandle;
    protected Handle acquirerHandle;
    protected List<LockableResource> resourceList = new ArrayList<LockableResource>();
    /**
     * Entries join this list only through setExclusive, which requires them to be in resourceList,
     * and removeResource drops them from both lists.
     */
    protected List<LockableResource> exclusiveList = new ArrayList<LockableResource>();

    /**
     * Not serialized; after deserialization it is null and is resolved from acquirerHandle again.
     */
    private transient Persistent acquirer;

    /**
     * The acquirer is not resolved here; getAcquirer dereferences the handle later.
     */
    PersistentLock(Handle acquirerHandle, boolean isNew) {
        super(isNew);
        this.acquirerHandle = acquirerHandle;
    }
    
    PersistentLock(Persistent acquirer) {
        super();
        this.acquirerHandle = Handle.valueOf(acquirer);
        this.acquirer = acquirer;
    }

    public void setManagerHandle(LockManagerHandle managerHandle) {
        this.managerHandle = managerHandle;
    }
    
    public Handle getAcquirerHandle() {
        return acquirerHandle;
    }
    
    public Persistent getAcquirer() {
        if (acquirer == null) {
            // If dereferencing yields null, the field stays null and the next call tries again.
            acquirer = acquirerHandle.dereference();
        }
        return acquirer;
    }

    public List<LockableResource> getResourceList() {
        // Read-only view; changes must go through addResource and removeResource so the dirty flag
        // is set.
        return Collections.unmodifiableList(resourceList);
    }
    
    public void setExclusive(LockableResource resource) {
        // Does nothing for a resource not in the lock or one already exclusive.
        if (resourceList.contains(resource) && !exclusiveList.contains(resource)) {
            exclusiveList.add(resource);
            setDirty();
        }
    }
    
    public boolean isExclusive(LockableResource resource) {
        return exclusiveList.contains(resource);
    }

    public boolean removeResource(LockableResource resource) {
        boolean removed = resourceList.remove(resource);
        if (removed) {
            exclusiveList.remove(resource);
            setDirty();
        }
        return removed;
    }
    
    public void addResource(LockableResource resource) {
        if (!resourceList.contains(resource)) {
            resourceList.add(resource);
            setDirty();
        }
    }
    
    @Override
    public Persistent[] getPreCommitPersistentArray(){
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Collects the base class's array together with the resources in both lists.
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(exclusiveList);
        helper.addIfNotNull(resourceList);
        return helper.getArray();
    }
    
    /**
     * Creates Lock from this lock. Returns null if the lock acquirer can not be resolved.
     * 
     * @return Lock
     */
    Lock toLock() {
         Lock lock = null;
         String id = String.valueOf(getId());
         Persistent acquirer = getAcquirer();
         if (acquirer != null) {
             String acquirerId = String.valueOf(acquirer.getId());
             // The acquirer is cast to LockAcquirer, so an acquirer of another class throws
             // ClassCastException here.
             LockHolder lockHolder = new LockHolder(acquirerId, (LockAcquirer) acquirer);
             lock = new Lock(id, lockHolder, resourceList, exclusiveList, managerHandle);
         }
         return lock;
     }
 }
