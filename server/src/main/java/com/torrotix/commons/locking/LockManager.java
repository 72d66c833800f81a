package com.torrotix.commons.locking;

import java.util.List;

/**
 * Grants locks on resources to acquirers, blocking or through callbacks, and answers questions
 * about the locks it has granted.
 */
public abstract class LockManager {

    /**
     * Waits until the lock is granted.
     *
     * @throws LockAcquisitionException if the request ends without a lock
     */
    public abstract Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
    throws InterruptedException, LockAcquisitionException;

    /**
     * Queues the request; the callback is told how it ends.
     */
    public abstract void acquireLock(LockCallback callback, ResourceRequest request);

    /**
     * Waits until the lock is granted or the time out (in seconds, null for none) passes.
     *
     * @return the lock, or null on time out
     */
    public abstract Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeOut)
    throws InterruptedException;

    /**
     * Queues the request with a time out in seconds (null for none); the callback is told how it
     * ends.
     */
    public abstract void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeOut);

    /**
     * Ends every waiting request of the acquirer; their callbacks are aborted.
     */
    public abstract void abortAcquirerWaitingForLocks(LockAcquirer acquirer);

    /**
     * Called by {@link Lock#release()}.
     */
    protected abstract void releaseLock(Lock lock);

    /**
     * Called by {@link Lock#releaseResource(Resource)}.
     */
    protected abstract void releaseResource(Lock lock, Resource resource);

    /**
     * Tells the manager that resources were added or activated, so waiting requests are looked at
     * again.
     */
    public abstract void notifyNewResourcesAvailable();

    /**
     * Tells the manager that acquirer priorities changed, so waiting requests are ordered again.
     */
    public abstract void notifyAcquirerPriorityChanged();

    public abstract List<LockHolder> getAllLockHolders();

    public abstract List<Lock> getAllLocks();

    public abstract List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer);

    public abstract List<Lock> getAllLocksForLockHolder(LockHolder holder);

    public abstract List<Lock> getAllLocksForResource(Resource resource);

    public abstract List<Lock> getAllLocksForResourceType(ResourceType type);

    /**
     * @return the number of locks on the resource, or Integer.MAX_VALUE when one is exclusive
     */
    public abstract int getNumberOfLocksOnResource(Resource resource);

    public abstract boolean isAvailable(Resource resource, boolean exclusive);

    public abstract boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);

    /**
     * @return a handle that finds this manager again
     */
    public abstract LockManagerHandle getHandle();
}
