package com.torrotix.ubuild.domain.persistent;

/**
 * Should be extended by the persistent object that wants to be notified of Persistent
 * lifecycle events.
 */
public interface LifecycleStoreRestore {
    /**
     * Called before store.
     */
    public void preStore();
    
    /**
     * Called after store.
     */
    public void postStore();
    
    /**
     * Called after restore.
     */
    public void postRestore();
}
