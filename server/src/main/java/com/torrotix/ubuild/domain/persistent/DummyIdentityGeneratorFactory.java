package com.torrotix.ubuild.domain.persistent;

/**
 * A dummy identity generator factory that creates
 * dummy identity generators.
 * 
 * @see DummyIdentityGenerator
 */
public
class DummyIdentityGeneratorFactory
extends IdentityGeneratorFactory {

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    @Override
    public IdentityGenerator createFor(Class clazz) {
        // The class is ignored and each call returns a new generator that assigns no identity.
        return new DummyIdentityGenerator();
    }
}
