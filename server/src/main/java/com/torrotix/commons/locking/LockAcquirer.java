package com.torrotix.commons.locking;

/**
 * The party a lock is granted to. Its locks are found again by equality, so implementations
 * define equals and hashCode.
 */
public interface LockAcquirer {

    /**
     * @return the priority of this acquirer's waiting requests; higher goes first (0 by default)
     */
    default int getAcquirePriority() {
        return 0;
    }
}
