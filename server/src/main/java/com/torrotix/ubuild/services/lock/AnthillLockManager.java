/*
 * Supplies a singleton lock manager built on the shared library's basic lock manager, which
 * receives its persistence manager by injection. Its handle resolves the manager through
 * LockManagerService. Before lock requests are processed it makes sure a unit of work is open, and
 * afterwards it closes the current one.
 */
package com.torrotix.ubuild.services.lock;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.basic.BasicLockManager;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

@Singleton
public class AnthillLockManager extends BasicLockManager {
    /**
     * Logging
     */
    private static Logger log = Logger.getLogger(AnthillLockManager.class);
    
    
    @Inject
    public AnthillLockManager(LockPersistenceManager lockPersistenceManager) {
        super(lockPersistenceManager);
    }
    
    // Protocol Implementation
    public LockManagerHandle getHandle() {
        return new AnthillLockManagerHandle();
    }

    protected void preRequestProcessing() {
        try {
            // A system unit of work is created only when none exists, so an existing one is
            // reused. A failure is logged, not thrown, and processing goes on without a unit.
            if (!UnitOfWork.hasCurrent()) {
                UnitOfWork.createSystemUnitOfWork();
            }
        }
        catch (Exception e) {
            log.warn("Failed to create a UnitOfWork before processing lock requests: " + e.toString(), e);
        }
    }
    
    protected void postRequestProcessing() {
        // Closes whatever unit is current, including one that was already open before
        // preRequestProcessing ran.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().close();
        }
    }
}
