package com.torrotix.ubuild.domain.security;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

/**
 * Defines methods to retrieve pre-defined "well known" users like 
 * "System" and "Guest".
 */
public interface SystemUserProvider {
    /**
     * @return the system user
     * @throws PersistenceException 
     */
    public UBuildUser getSystemUser() throws PersistenceException;

    /**
     * Retrieves the Guest user.
     *
     * @return UBuildUser representing a Guest
     * @throws PersistenceException
     */
    public UBuildUser getGuestUser() throws PersistenceException;

}
