/*
 * Creates the identity generator for one persistent class; IdentityGenerator.getGenerator calls it
 * on a cache miss.
 */
package com.torrotix.ubuild.domain.persistent;

public abstract class IdentityGeneratorFactory {
    public abstract IdentityGenerator createFor(Class clazz);
}
