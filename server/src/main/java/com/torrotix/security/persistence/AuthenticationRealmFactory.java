/*
 * Creates and looks up authentication realms. Each realm is created with a login module class name
 * and the authorization realm that supplies its users' groups.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;

import java.util.List;

/**
 * Persistence operations for authentication realms.
 */
public interface AuthenticationRealmFactory {

    public AuthenticationRealm createAuthenticationRealm(String name, String loginModuleClassName,
            AuthorizationRealm authorizationRealm) throws AirSecurityException;

    /**
     * Returns realms whether enabled or not, unlike the two lists below.
     */
    public List<AuthenticationRealm> getAllAuthenticationRealms();

    /**
     * Enabled realms in login order.
     */
    public List<AuthenticationRealm> getEnabledAuthenticationRealms();

    public List<AuthenticationRealm> getDisabledAuthenticationRealms();

    public AuthenticationRealm getAuthenticationRealmById(String id);

    /**
     * Looks up a realm by its name rather than by its id.
     */
    public AuthenticationRealm getAuthenticationRealmByName(String name);
}
