/*
 * Supplies the persistent registrar by looking up the unit of work current on the calling thread
 * at each call, so the answer depends on which thread asks and on a unit of work having been bound
 * there. It keeps no fields, so a serialized copy behaves the same wherever it is restored.
 */
package com.torrotix.ubuild.persistence;

import com.torrotix.ubuild.domain.persistent.PersistentRegistrar;
import com.torrotix.ubuild.domain.persistent.PersistentRegistrarProvider;

import java.io.Serializable;

public class UnitOfWorkPersistentRegistrarProvider
        implements PersistentRegistrarProvider, Serializable {
    //******************************************************************************************
    // STATIC VARIABLES
    //******************************************************************************************
    /** Automatically generated serial version ID */
    private static final long serialVersionUID = 1L;

    //******************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************
    /**
     * @see com.torrotix.ubuild.domain.persistent.PersistentRegistrarProvider#getPersistentRegistrar()
     */
    @Override
    public PersistentRegistrar getPersistentRegistrar() {
        return UnitOfWork.getCurrent();
    }
}
