/*
 * Adapts UBuildUserFactory's static guest-user and system-user lookups to the SystemUserProvider
 * interface so they can be injected.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

public class UBuildUserFactorySystemUserProvider implements SystemUserProvider {
    @Override
    public UBuildUser getGuestUser() throws PersistenceException {
        return UBuildUserFactory.getGuestUser();
    }

    @Override
    public UBuildUser getSystemUser() throws PersistenceException {
        return UBuildUserFactory.getSystemUser();
    }
}
