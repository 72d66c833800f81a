package com.torrotix.ubuild.domain.persistent;

/**
 * A dummy identity generator.
 */
public
class DummyIdentityGenerator
extends IdentityGenerator {

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    @Override
    public void assignIdentity(Persistent object)
    throws PersistenceException {
        // does nothing; no identity is assigned
    }
}
