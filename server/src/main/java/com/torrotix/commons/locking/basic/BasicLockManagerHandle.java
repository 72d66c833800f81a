/*
 * Wraps a lock manager of this process as a LockManagerHandle; two handles are equal only when
 * they wrap the same manager object, and the hash uses that object's identity to match.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;

/**
 * Refers to a {@link BasicLockManager} of this process.
 */
class BasicLockManagerHandle implements LockManagerHandle {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a handle read back from serialized form has a null manager.
     */
    private final transient BasicLockManager manager;

    BasicLockManagerHandle(BasicLockManager manager) {
        this.manager = manager;
    }

    @Override
    public LockManager getLockManager() {
        return manager;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BasicLockManagerHandle && ((BasicLockManagerHandle) obj).manager == manager;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(manager);
    }
}
