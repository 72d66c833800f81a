package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * Finds the lock manager a lock belongs to, also after the lock has been stored and read back.
 */
public interface LockManagerHandle extends Serializable {

    LockManager getLockManager();
}
