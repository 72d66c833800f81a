package com.torrotix.ubuild.domain.persistent;

/**
 * Services for a Persistent to register for operations.
 */
public interface PersistentRegistrar {
    /**
     * Registers the given Persistent for whatever operation its state says
     * is needed. 
     * @param p the Persistent to register
     */
    public void register(Persistent p);

    /**
     * Unlike register, these methods name the operation explicitly instead of reading it from the
     * state.
     */
    public void registerNew(Persistent p);
    
    public void registerDirty(Persistent p);
    
    public void registerDeleted(Persistent p);
}
