package com.torrotix.ubuild.domain.persistent;

/**
 * Should be extended by the persistent object that wants to be notified of Persistent
 * lifecycle events.
 */
public interface LifecycleDelete extends Persistent {
    /**
     * Called before deletion.
     */
    public void preDelete();
    
    /**
     * Called after deletion.
     */
    public void postDelete();
}
