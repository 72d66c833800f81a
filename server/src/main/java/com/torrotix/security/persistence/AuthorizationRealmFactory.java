/*
 * Creates, looks up, deletes and ghosts authorization realms. Each realm names the authorization
 * module that decides its users' groups at login.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;

import java.util.List;

/**
 * Persistence operations for authorization realms. A deleted realm is ghosted.
 */
public interface AuthorizationRealmFactory {

    /**
     * Checks by name, so a caller can test for a clash before creating a realm.
     */
    public boolean authorizationRealmExists(String name);

    /**
     * The module name selects the authorization module used for this realm.
     */
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName)
            throws AirSecurityException;

    public void deleteAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException;

    public List<AuthorizationRealm> getAllAuthorizationRealms();

    public AuthorizationRealm getAuthorizationRealmById(String id);

    public AuthorizationRealm getAuthorizationRealmByName(String name);

    public void ghostAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException;
}
