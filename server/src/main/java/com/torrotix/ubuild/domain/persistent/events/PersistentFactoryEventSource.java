package com.torrotix.ubuild.domain.persistent.events;

import com.torrotix.ubuild.domain.persistent.Persistent;

/**
 * Implementations notify every registered listener once per fire call.
 * PersistentFactoryEventSupport rejects a null Persistent and ignores a null listener.
 */
public interface PersistentFactoryEventSource {
    /**
     * Add a PersistentFactoryEventListener listener to the PersistentFactoryEventSource
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener);
    
    /**
     * Remove a PersistentFactoryEventListener listener from the PersistentFactoryEventSource
     */
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener);
    
    /**
     * Notify all the PersistentFactoryEventListeners of a 'persistent stored' event
     */
    public void firePersistentStored(Persistent persistent);
    
    /**
     * Notify all the PersistentFactoryEventListeners of a 'persistent deleted' event
     */
    public void firePersistentDeleted(Persistent persistent);
}
