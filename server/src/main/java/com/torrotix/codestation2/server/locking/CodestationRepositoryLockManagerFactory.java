/*
 * Holds one process-wide lock manager and one auto-release lock pool, both kept in memory through
 * a runtime persistence manager and handed out by static getters.
 */
package com.torrotix.codestation2.server.locking;

import com.torrotix.commons.locking.AutoReleaseLockPool;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.basic.BasicLockManager;
import com.torrotix.commons.locking.basic.RuntimeLockPersistenceManager;

public class CodestationRepositoryLockManagerFactory {
    private static BasicLockManager lockManager =
            new BasicLockManager(new RuntimeLockPersistenceManager());

    private static AutoReleaseLockPool autoReleasePool = new AutoReleaseLockPool();

    static {
        // The static block runs after the field initializers and replaces their objects. The
        // persistence manager is created first so it can be initialised with the new manager's
        // handle before any caller obtains the manager.
        final LockPersistenceManager lpm = new RuntimeLockPersistenceManager();
        lockManager = new BasicLockManager(lpm);
        lpm.init(lockManager.getHandle());
        autoReleasePool = new AutoReleaseLockPool();
    }

    public static BasicLockManager getLockManager() {
        return lockManager;
    }

    public static AutoReleaseLockPool getAutoReleasePool() {
        return autoReleasePool;
    }
}
