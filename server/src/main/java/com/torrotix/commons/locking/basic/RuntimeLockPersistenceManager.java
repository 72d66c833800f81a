/*
 * Keeps every granted lock in one in-memory list and answers the lock manager's queries by
 * scanning it. Each method that reads or changes the list is synchronized on this object, and the
 * queries return new lists, so callers can iterate them while locks change. Only lockAcquired and
 * lockReleased change what is stored; per-resource acquires and releases are not recorded, so the
 * queries read the resources off each lock object as they are at query time.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps locks in memory only, so they do not outlive the process.
 */
public class RuntimeLockPersistenceManager implements LockPersistenceManager {

    /**
     * Kept in acquisition order, so every query lists locks oldest first; removal goes by the
     * lock's equals.
     */
    private final List<Lock> locks = new ArrayList<Lock>();

    public RuntimeLockPersistenceManager() {
    }

    /**
     * Nothing is stored, so there is nothing to load.
     */
    @Override
    public void init(LockManagerHandle managerHandle) {
    }

    @Override
    public synchronized List<Lock> getAllLocks() {
        return new ArrayList<Lock>(locks);
    }

    @Override
    public synchronized List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : locks) {
            if (lock.getHolder().equals(holder)) {
                result.add(lock);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : locks) {
            // Matches on the holder's acquirer, so the locks of several holders of one acquirer
            // all count.
            if (lock.getHolder().getAcquirer().equals(acquirer)) {
                result.add(lock);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Lock> getAllLocksForResource(Resource resource) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : locks) {
            if (lock.getResources().contains(resource)) {
                result.add(lock);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Lock> getAllLocksForResourceType(ResourceType type) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : locks) {
            // The break adds a lock once even when several of its resources have the type.
            for (Resource resource : lock.getResources()) {
                if (resource.getType().equals(type)) {
                    result.add(lock);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<LockHolder> getAllLockHolders() {
        // The set drops holders already seen, so a holder with several locks appears once, in the
        // place of its first lock.
        Set<LockHolder> holders = new LinkedHashSet<LockHolder>();
        for (Lock lock : locks) {
            holders.add(lock.getHolder());
        }
        return new ArrayList<LockHolder>(holders);
    }

    @Override
    public synchronized void lockAcquired(Lock lock) {
        // Only a lock without an id gets a random UUID; an id set in advance is kept.
        if (lock.getId() == null) {
            lock.setId(UUID.randomUUID().toString());
        }
        locks.add(lock);
    }

    @Override
    public synchronized void lockReleased(Lock lock) {
        locks.remove(lock);
    }

    /**
     * The lock object itself holds its resources, so there is nothing more to record.
     */
    @Override
    public void resourceAcquired(Lock lock, Resource resource) {
    }

    /**
     * The lock object itself holds its resources, so there is nothing more to record.
     */
    @Override
    public void resourceReleased(Lock lock, Resource resource) {
    }

    @Override
    public synchronized int getNumberOfLocksOnResource(Resource resource) {
        int count = 0;
        for (Lock lock : locks) {
            if (lock.getResources().contains(resource)) {
                // A single exclusive lock on the resource returns Integer.MAX_VALUE at once, which
                // is never below any maximum holder count, so isAvailable then reports the
                // resource unavailable for both kinds of request.
                if (lock.isExclusive(resource)) {
                    return Integer.MAX_VALUE;
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isAvailable(Resource resource, boolean exclusive) {
        int count = getNumberOfLocksOnResource(resource);
        // Example: two shared locks on a resource allowing 3 holders give a count of 2, so a
        // shared request is available (2 < 3) and an exclusive one is not (2 is not 0).
        return exclusive ? count == 0 : count < resource.getMaxLockHolders();
    }

    @Override
    public synchronized boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        for (Lock lock : locks) {
            // True when any lock of any holder of the acquirer includes the resource.
            if (lock.getHolder().getAcquirer().equals(acquirer) && lock.getResources().contains(resource)) {
                return true;
            }
        }
        return false;
    }
}
