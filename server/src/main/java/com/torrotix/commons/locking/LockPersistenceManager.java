package com.torrotix.commons.locking;

import java.util.List;

/**
 * Keeps the locks a lock manager has granted.
 */
public interface LockPersistenceManager {

    /**
     * Loads the stored locks, giving them the handle of their manager.
     */
    void init(LockManagerHandle managerHandle);

    List<Lock> getAllLocks();

    List<Lock> getAllLocksForLockHolder(LockHolder holder);

    List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer);

    List<Lock> getAllLocksForResource(Resource resource);

    List<Lock> getAllLocksForResourceType(ResourceType type);

    List<LockHolder> getAllLockHolders();

    void lockAcquired(Lock lock);

    void lockReleased(Lock lock);

    void resourceAcquired(Lock lock, Resource resource);

    void resourceReleased(Lock lock, Resource resource);

    /**
     * @return the number of locks on the resource, or Integer.MAX_VALUE when one is exclusive
     */
    int getNumberOfLocksOnResource(Resource resource);

    boolean isAvailable(Resource resource, boolean exclusive);

    boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);
}
