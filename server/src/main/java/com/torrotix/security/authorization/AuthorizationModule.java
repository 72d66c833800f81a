package com.torrotix.security.authorization;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

/**
 * Tells a login module which groups of an authorization realm a user belongs to. Login modules
 * add the user to these groups and take the user out of the realm's other groups. A module
 * needs a public no-argument constructor.
 */
public interface AuthorizationModule {

    /**
     * @return callbacks the login module has its callback handler fill before getUserGroups,
     * or null if none are needed
     */
    public Callback[] getCallbacks(AuthorizationRealm realm);

    /**
     * @param context what the login module knows, e.g. "UserName", "UserDN" and
     * "LDAPInitialDirectoryContext"
     * @param callbacks the callbacks from getCallbacks, filled in, or null
     * @return the user's groups in the realm, or null to leave the user's groups unchanged
     */
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context, Callback[] callbacks) throws LoginException;
}
