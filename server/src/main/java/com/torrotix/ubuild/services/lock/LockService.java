/*
 * Keeps a counting lock for each lockable resource, which allows up to getMaxLockHolders holders.
 * The holder set is loaded lazily from the lock holder manager and written back after each change.
 * Callers that cannot get a slot block on this object's monitor. Waiters queue in a list for each
 * resource that is kept only in memory. A release sorts that list by workflow priority and wakes
 * every waiting thread, and only the thread at the head of the list may take a freed slot.
 * Shutdown wakes all waiters, and acquireLock then returns without a lock.
 */
package com.torrotix.ubuild.services.lock;

import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.ubuild.domain.lock.LockHolderManager;
import com.torrotix.ubuild.domain.lock.LockHolderManagerFactory;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated
public class LockService {
   
    /**
     * Logging
     */
    private static final Logger log = Logger.getLogger(LockService.class.getName());

    /**
     * The singleton instance of the lock service
     */
    private static final LockService instance = new LockService();
    
    /**
     * Gets the instance
     */
    public static LockService getInstance() {
        return instance;
    }
    
    /**
     * A Comparator that sorts WorkflowCases 
     * for the WaitingList
     */
    private static class WaitingListComparator implements Comparator {
    
        /**
         * Compares the o1 object to the o2 object...
         * If they are both handles that point to Workflow cases...
         * Compares based on the WorkflowCase priority..
         * Otherwise returns 0
         * @param o1
         * @param o2
         * @return -1 o1 is higher
         *          +1 o1 is lower
         *          0 equal
         */
        public int compare(Object o1, Object o2) {
            int result = 0;
            
            if (o1 instanceof Handle && o2 instanceof Handle) {
                Handle h1 = (Handle) o1;
                Handle h2 = (Handle) o2;
            
                // Cases are loaded only when both handles target WorkflowCase. The negated
                // compareTo puts the greater priority first. Any other pair compares equal, and
                // because Collections.sort is stable those pairs keep their arrival order.
                if (WorkflowCase.class.equals(h1.getTargetClass()) && WorkflowCase.class.equals(h2.getTargetClass())) {
                    WorkflowCase wc1 = (WorkflowCase) h1.dereference();
                    WorkflowCase wc2 = (WorkflowCase) h2.dereference();
                    result = -wc1.getPriority().compareTo(wc2.getPriority());
                }
            }
            return result;
        }
    }


    /**
     * Stores and restores the lock holders.
     */
    private final LockHolderManager manager = LockHolderManagerFactory.getInstance().create();
    
    /**
     * A map of Lock Locatables to their Holders
     */
    private final Map lock2Holders = new HashMap();

    /**
     * A map of Lock Locatables to things waiting for the lock
     */
    private final Map lock2Waiting = new HashMap();
    
    /**
     * Is the service shutdown
     */
    private boolean isShutdown = false;

    //          Constructors
    private LockService() {
    }
    
    public synchronized boolean isShutdown() {
        return this.isShutdown;
    }
    
    /**
     * The flag is never cleared in this class. Waking every waiter lets blocked acquireLock calls
     * see it and leave their loops.
     */
    public synchronized void shutdown() {
        isShutdown = true;
        notifyAll();
    }

    public synchronized void acquireLock(LockableResource lockRes, Persistent p) throws InterruptedException {
        // The marker and the handle are built from the same object in two ways. The marker is what
        // gets queued and is matched by indexOf and remove. The handle is what goes into the
        // holder set.
        Handle waitMarker = Handle.valueOf(p);
        PersistentHashSet holders = getLockHolderSet(lockRes);
        Handle handle = new Handle(p);
        // A second acquire by a current holder only logs a warning and returns at once. It neither
        // queues nor takes another slot.
        if (holders.contains(handle)) {
            log.warn(p + " already has a lock on "+lockRes.toString());
        }
        else {
            
            List waitingList = getWaitingList(lockRes);
            // Appending puts this caller at the tail. The list is reordered only by the sort in
            // releaseLock.
            waitingList.add(waitMarker);
            try {
                while (!isShutdown()) {

                    // Blocks while all slots are taken. An interrupt propagates unless shutdown
                    // has begun, in which case the loop stops and the method returns without a
                    // lock.
                    while (!isShutdown() && holders.size() >= lockRes.getMaxLockHolders()) {
                        try {
                            wait();
                        }
                        catch (InterruptedException e) {
                            if (!isShutdown()) {
                                throw e;
                            }
                            else {
                                // interrupted exception when the service
                                // was shutdown, so don't want to throw it.
                                break;
                            }
                        }
                    }

                    // there is space for a lock, time to decide if
                    // we were first in line
                    if (!isShutdown()) {
                        // A free slot is not enough. Only the waiter at index 0 takes one. With a
                        // maximum of 2 holders and one free slot, the second-place waiter waits
                        // again until the head has taken the slot and called notifyAll.
                        if (waitingList.indexOf(waitMarker) == 0) {
                            waitingList.remove(waitMarker);
                            holders.add(handle);
                            try {
                                // The updated set is persisted before returning. A
                                // PersistenceException is rethrown unchecked, and the finally
                                // block still removes the marker and wakes the others.
                                manager.storeLockHolders(lockRes, holders);
                            }
                            catch (PersistenceException e) {
                                throw new PersistenceRuntimeException(e);
                            }
                            break;
                        }
                        else {
                            // We were not first in line.
                            // Get back in it
                            try {
                                // After waking, the outer loop checks capacity and queue position
                                // again from the start.
                                wait();
                            }
                            catch (InterruptedException e) {
                                if (!isShutdown()) {
                                    throw e;
                                }
                                else {
                                    // interrupted exception when the service
                                    // was shutdown, so don't want to throw it.
                                    break;
                                }
                            }
                        }
                    }
                }                
            }
            finally {
                // Runs on success, interrupt, shutdown and persistence failure, so no marker is
                // left at the head of the list to block others. notifyAll lets the next waiter
                // check whether it is now first.
                waitingList.remove(waitMarker);
                notifyAll();
            }
        }
    }

    public synchronized boolean hasLock(LockableResource lockRes, Persistent p) {
        PersistentHashSet holders = getLockHolderSet(lockRes);
        Handle handle = new Handle(p);
        boolean result = false;
        
        result = holders.contains(handle);
        return result;
    }
   
    public synchronized void releaseLock(LockableResource lockRes, Persistent p) {
        PersistentHashSet holders = getLockHolderSet(lockRes);
        Handle handle = new Handle(p);
        // Only an actual holder frees a slot. Releasing for an unknown object only logs a warning
        // and wakes nobody.
        if (holders.remove(handle)) {
            try {
                manager.storeLockHolders(lockRes, holders);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            List waitingList = getWaitingList(lockRes);
            // The queue is sorted again on each release, so priority order covers only those
            // waiting at that moment. Later arrivals are appended behind it until the next
            // release.
            Collections.sort(waitingList, new WaitingListComparator());
            notifyAll();
        }
        else {
            log.warn(p + " was not a registered lock holder of " + lockRes.toString());
        }
    }

    /**
     * Drops every holder at once and persists the empty set. The waiting list is left as it is, so
     * waiters compete again in queue order.
     */
    public synchronized void resetLock(LockableResource lockRes) {
        PersistentHashSet holders = getLockHolderSet(lockRes);
        holders.clear();
        try {
            manager.storeLockHolders(lockRes, holders);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        log.warn("Lock Successfully Reset");
        notifyAll();
    }

    public int getNumLocksOutFor(LockableResource lockRes) {
        return getLockHolderSet(lockRes).size();
    }
    
    public int getNumLocksRemainingFor(LockableResource lockRes){
        // Clamped at zero. With 5 recorded holders and a maximum of 3 the result is 0, not -2.
        int result = lockRes.getMaxLockHolders() - getLockHolderSet(lockRes).size();
        return (result > 0) ? result : 0;
    }
    
    public int getNumWaitingForLock(LockableResource lockRes) {
        int result = 0;
        // Reads the map directly instead of going through getWaitingList, so asking about a
        // resource not seen before adds no empty entry.
        List waitingList = (List) lock2Waiting.get(lockRes);
        if (waitingList != null) {
            result = waitingList.size();
        }
        return result;
    }

    /**
     * Only checks the flag. It throws IllegalStateException if shutdown has not been called, and
     * otherwise returns at once.
     */
    public void waitForShutdown() throws InterruptedException {
        synchronized (this) {
            if (!isShutdown) {
                throw new IllegalStateException("Event Service not shutdown");
            }
        }
    }

    /**
     * After the first restore the cached set is returned without reading storage again. Callers
     * change this same object and then store it.
     */
    private synchronized PersistentHashSet getLockHolderSet(LockableResource lockRes) {
        PersistentHashSet holders = (PersistentHashSet) lock2Holders.get(lockRes);
        if (holders == null) {
            try {
                holders = manager.restoreLockHolders(lockRes);
                lock2Holders.put(lockRes, holders);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return holders;
    }

    /**
     * Creates and registers an empty list on first use. Entries are never removed from the map in
     * this class.
     */
    private synchronized List getWaitingList(LockableResource lockRes) {
        List waitingList = (List) lock2Waiting.get(lockRes);
        if (waitingList == null) {
            waitingList = new ArrayList();
            lock2Waiting.put(lockRes, waitingList);
        }
        return waitingList;
    }
}
