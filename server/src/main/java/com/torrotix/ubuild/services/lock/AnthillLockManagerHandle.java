/*
 * Handle that looks up the lock manager through LockManagerService's static accessor on every
 * call.
 */
package com.torrotix.ubuild.services.lock;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;

public class AnthillLockManagerHandle implements LockManagerHandle {

    public LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }

}
