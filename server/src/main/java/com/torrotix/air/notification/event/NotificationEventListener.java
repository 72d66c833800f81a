/*
 * Base class for event listeners that holds the email spool manager, which NotificationService
 * injects when it registers the listener.
 */
package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.EventListener;

/**
 * A base listener for implementers.
 */
public abstract class 
NotificationEventListener 
implements EventListener {
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The spool manager.
     */
    private EmailSpoolManager spoolManager;

    //----------------------------------------------------------------------------------------------
    /**
     * Sets the spool manager.
     */
    protected void 
    setSpoolManager(EmailSpoolManager spoolManager) {
        this.spoolManager = spoolManager;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets the spool manager.
     */
    protected EmailSpoolManager 
    getSpoolManager() {
        // This fails fast with a RuntimeException when the listener was never registered through
        // NotificationService, since that is the only shown place where the manager gets set.
        if (spoolManager == null) {
            throw new RuntimeException(this + " has not been supplied with a spool manager.");
        }
        
        return spoolManager;
    }
}
