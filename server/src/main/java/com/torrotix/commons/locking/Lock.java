/*
 * Holds an id, its holder, the locked resources with their exclusive subset, and a handle back to
 * the granting manager. Both release methods hand the bookkeeping to that manager, and
 * releaseResource first trims the local lists. Equality and hashing follow the id, so setId must
 * not be called while the lock sits in a hash map or set.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A granted lock on resources, some of them exclusively. Releasing goes through the lock manager
 * that granted it.
 */
public class Lock {

    private String id;
    private final LockHolder holder;
    private final List<Resource> resources;
    private final List<Resource> exclusiveResources;
    private final LockManagerHandle managerHandle;

    public Lock(String id, LockHolder holder, List<? extends Resource> resources,
            List<? extends Resource> exclusiveResources, LockManagerHandle managerHandle) {
        this.id = id;
        this.holder = holder;
        // Copies, so later changes to the caller's lists do not affect the lock; the copies are
        // read and changed under the lock's monitor.
        this.resources = new ArrayList<Resource>(resources);
        this.exclusiveResources = new ArrayList<Resource>(exclusiveResources);
        this.managerHandle = managerHandle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LockHolder getHolder() {
        return holder;
    }

    public synchronized List<Resource> getResources() {
        return Collections.unmodifiableList(new ArrayList<Resource>(resources));
    }

    public synchronized boolean isExclusive(Resource resource) {
        return exclusiveResources.contains(resource);
    }

    public LockManagerHandle getManagerHandle() {
        return managerHandle;
    }

    /**
     * Releases the lock and all its resources.
     */
    public void release() {
        managerHandle.getLockManager().releaseLock(this);
    }

    /**
     * Releases one resource and keeps the rest.
     */
    public void releaseResource(Resource resource) {
        // The lists are trimmed under the monitor, but the manager is called after the monitor is
        // left, so its work does not hold this lock's monitor.
        synchronized (this) {
            resources.remove(resource);
            exclusiveResources.remove(resource);
        }
        managerHandle.getLockManager().releaseResource(this, resource);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A lock with a null id equals only itself, matching the identity hash below.
        return id != null && obj instanceof Lock && id.equals(((Lock) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "Lock[" + id + ", " + holder + ", " + resources + "]";
    }
}
