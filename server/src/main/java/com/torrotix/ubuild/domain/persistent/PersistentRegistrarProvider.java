/*
 * Supplies the PersistentRegistrar through which persistents register as new, dirty or deleted.
 */
package com.torrotix.ubuild.domain.persistent;

public interface PersistentRegistrarProvider {
    
    public PersistentRegistrar getPersistentRegistrar();
}
