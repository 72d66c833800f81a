/*
 * Static access point for the lock manager. The static field carries an injection annotation and
 * stays null until something sets it, so getLockManager returns null before then.
 */
package com.torrotix.ubuild.services.lock;

import com.google.inject.Inject;
import com.torrotix.commons.locking.LockManager;

import org.apache.log4j.Logger;

public class LockManagerService {
   
    /**
     * Logging
     */
    private static final Logger log = Logger.getLogger(LockManagerService.class.getName());

    /**
     * The singleton instance of the LockManager
     */
    @Inject
    private static AnthillLockManager instance = null;
    
    //          Public Methods
    
    public static synchronized LockManager getLockManager() {
        return instance;
    }
}
