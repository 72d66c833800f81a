package com.torrotix.ubuild.domain.persistent.events;

import java.util.EventListener;

/**
 * PersistentFactoryEventSupport logs exceptions from either method, and the other listeners are
 * still notified.
 */
public interface PersistentFactoryEventListener extends EventListener {
    /**
     * A Persistent was stored in the factory
     */
    public void persistentStored(PersistentFactoryEvent event) throws Exception;
    
    /**
     * A Persistent was deleted from the factory
     */
    public void persistentDeleted(PersistentFactoryEvent event) throws Exception;
}
