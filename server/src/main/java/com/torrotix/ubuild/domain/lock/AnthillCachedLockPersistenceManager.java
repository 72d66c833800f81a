/*
 * Keeps an in-memory list of current locks and copies lock changes into PersistentLock records in
 * persistent storage. init restores the stored locks and replaces the list. lockAcquired stores a
 * lock and gives it the id that lockReleased, resourceAcquired and resourceReleased later parse to
 * restore its record, so lockAcquired must run first for any given lock. Each persisting method
 * opens a system unit of work only when none is current, and closes only the one it opened.
 * Queries iterate over a copy of the list taken under the instance monitor, so they do not hold
 * the monitor while they filter.
 */
package com.torrotix.ubuild.domain.lock;

import com.google.inject.Singleton;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class AnthillCachedLockPersistenceManager implements LockPersistenceManager {

    /**
     * Shared by all methods. Changes happen only under the instance monitor, and init swaps in a
     * whole new list instead of editing this one.
     */
    List<Lock> lockList = new ArrayList<Lock>();

    public synchronized void init(LockManagerHandle managerHandle) {
        // Records whether the caller already had a unit of work, so the finally block closes only
        // a unit of work created here and leaves the caller's open.
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            if (!startedWithUow) {
                UnitOfWork.createSystemUnitOfWork();
            }

            PersistentLock[] locks = PersistentLockFactory.getInstance().restoreAll();

            // The list is built in a local variable and assigned only after every stored lock has
            // been converted, so an exception while restoring or converting leaves the previous
            // list in place.
            List<Lock> lockList = new ArrayList<Lock>(locks.length);

            for (PersistentLock pLock : locks) {
                pLock.setManagerHandle(managerHandle);
                // Records whose toLock result is null are deleted, and those deletions are
                // committed together with the rest at the commit below.
                Lock lock = pLock.toLock();

                if (lock != null) {
                    lockList.add(lock);
                }
                else {
                    // remove unhandleable locks here
                    pLock.delete();
                }
            }

            this.lockList = lockList;

            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            // Checked persistence failures leave this method as unchecked
            // PersistenceRuntimeException, and the cause is kept.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized List<Lock> getAllLocks() {
        // Returns a copy so that callers and the query methods below can iterate while other
        // threads add or remove locks.
        return new ArrayList<Lock>(lockList);
    }

    public List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : getAllLocks()) {
            // Matches on holder equality. The next method compares only the holder's acquirer, so
            // it can match locks from several holders.
            if (lock.getHolder().equals(holder)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }
    
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : getAllLocks()) {
            if (lock.getHolder().getAcquirer().equals(acquirer)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }

    public List<Lock> getAllLocksForResource(Resource resource) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : getAllLocks()) {
            if (lock.getResources().contains(resource)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }

    public List<Lock> getAllLocksForResourceType(ResourceType type) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : getAllLocks()) {
            // Each matching resource adds the lock again. For example, a lock on two resources of
            // the requested type appears twice in the result.
            for (Resource resource: lock.getResources()) {
                if (resource.getType().equals(type)) {
                    holderLockList.add(lock);
                }
            }
        }
        return holderLockList;
    }

    public List<LockHolder> getAllLockHolders() {
        // The set keeps a holder only once even when it holds several locks. The order of the
        // result follows HashSet iteration, not lock order.
        Set<LockHolder> holderSet = new HashSet<LockHolder>();
        for (Lock lock : getAllLocks()) {
            holderSet.add(lock.getHolder());
        }
        List<LockHolder> holderList = new ArrayList<LockHolder>();
        holderList.addAll(holderSet);
        return holderList;
    }

    public void lockAcquired(Lock lock) {
        // Add the new lock to the list of all locks
        synchronized (this) {
            // The lock joins the in-memory list under the monitor before anything is persisted, so
            // queries count it immediately.
            lockList.add(lock);
        }

        // Save the new lock to persistent storage
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            if (!startedWithUow) {
                UnitOfWork.createSystemUnitOfWork();
            }

            // The holder's acquirer must be Persistent. Any other type fails this cast with a
            // ClassCastException, which is not wrapped.
            Persistent acquirer = (Persistent)lock.getHolder().getAcquirer();
            pLock = new PersistentLock(acquirer);

            pLock.setManagerHandle(lock.getManagerHandle());

            for (Resource resource : lock.getResources()) {
                LockableResource lockableResource = null;
                if (resource instanceof LockableResource) {
                    lockableResource = (LockableResource)resource;
                }
                else {
                    // A resource that is not a LockableResource is cast to TemporaryResource and
                    // mapped to a stored LockableResource, which is created if needed. This way
                    // the persistent lock refers only to stored resources.
                    lockableResource =
                        LockableResourceFactory.getInstance().getOrCreateForRef((TemporaryResource)resource);
                }

                pLock.addResource(lockableResource);
                // Exclusivity is recorded per resource, so one lock can hold some resources
                // exclusively and others shared.
                if (lock.isExclusive(resource)) {
                    pLock.setExclusive(lockableResource);
                }
            }

            pLock.store();
            UnitOfWork.getCurrent().commit();
            
            //set lock id so the lock can later be identified for lock release
            lock.setId(String.valueOf(pLock.getId()));

        }
        catch (PersistenceException e) {
            if (pLock != null) {
                // The record is detached from the current unit of work before the exception is
                // rethrown.
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public void lockReleased(Lock lock) {
        // Remove the lock from the list of all locks
        synchronized (this) {
            // Removal uses Lock equality. A lock that is not in the list leaves the list
            // unchanged, and the method still tries to delete its stored record.
            lockList.remove(lock);
        }

        // Delete the lock from persistent storage
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            if (!startedWithUow) {
                UnitOfWork.createSystemUnitOfWork();
            }

            Long lockId = Long.valueOf(lock.getId());
            pLock = PersistentLockFactory.getInstance().restore(lockId);

            // Just to make sure something really weird
            // hasn't happened, but we go on our merry way
            // either way.
            if (pLock != null) {
                pLock.delete();
                // The commit happens only when a record was found. When restore returns null,
                // nothing is written.
                UnitOfWork.getCurrent().commit();
            }
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public void resourceAcquired(Lock lock, Resource resource) {
        // Add the resource acquisition to persistent storage
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            if (!startedWithUow) {
                UnitOfWork.createSystemUnitOfWork();
            }

            LockableResource lockableResource = null;
            if (resource instanceof LockableResource) {
                lockableResource = (LockableResource)resource;
            }
            else {
                lockableResource =
                    LockableResourceFactory.getInstance().getOrCreateForRef((TemporaryResource)resource);
            }

            Long lockId = Long.valueOf(lock.getId());
            // The lock must already have been stored by lockAcquired, because its id is what
            // locates the record here.
            pLock = PersistentLockFactory.getInstance().restore(lockId);

            pLock.addResource(lockableResource);

            if (lock.isExclusive(resource)) {
                pLock.setExclusive(lockableResource);
            }

            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public void resourceReleased(Lock lock, Resource resource) {
        // Delete the resource release from persistent storage.
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            if (!startedWithUow) {
                UnitOfWork.createSystemUnitOfWork();
            }

            LockableResource lockableResource = null;
            if (resource instanceof LockableResource) {
                lockableResource = (LockableResource)resource;
            }
            else {
                lockableResource  =
                    LockableResourceFactory.getInstance().restoreForName(resource.getName());
            }

            Long lockId = Long.valueOf(lock.getId());
            pLock = PersistentLockFactory.getInstance().restore(lockId);

            pLock.removeResource(lockableResource);

            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }
    
    /**
     * Counts the locks that include the resource. A single exclusive lock returns
     * Integer.MAX_VALUE at once. For example, two shared locks give 2, while a shared lock
     * followed by an exclusive one gives Integer.MAX_VALUE.
     */
    public int getNumberOfLocksOnResource(Resource resource) {
        int numberOfLocks = 0;
        for (Lock lock : getAllLocks()) {
            if (!lock.getResources().contains(resource)) {
                continue;
            }
            if (lock.isExclusive(resource)) {
                // Represent an exclusive lock by denoting that every slot is taken.
                numberOfLocks = Integer.MAX_VALUE;
                break;
            }
            ++numberOfLocks;
        }
        return numberOfLocks;
    }

    public boolean isAvailable(Resource resource, boolean exclusive) {
        int locks = getNumberOfLocksOnResource(resource);

        // An exclusive request needs zero locks. A shared request needs fewer locks than
        // getMaxLockHolders. For example, with a maximum of 3, two shared locks still allow one
        // more but three do not. An exclusive holder reports Integer.MAX_VALUE, which is never
        // below any maximum.
        if (exclusive && locks == 0) {
            return true;
        }

        if (!exclusive && locks < resource.getMaxLockHolders()) {
            return true;
        }

        return false;
    }

    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        boolean acquired = false;
        for (Lock lock : getAllLocks()) {
            // Any lock from this acquirer that covers the resource counts, whether shared or
            // exclusive, and the search stops at the first match.
            if (lock.getHolder().getAcquirer().equals(acquirer) &&
                    lock.getResources().contains(resource)) {
                acquired = true;
                break;
            }
        }
        return acquired;
    }
}
