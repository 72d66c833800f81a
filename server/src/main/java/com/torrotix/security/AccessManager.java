package com.torrotix.security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Authenticates users against the configured authentication realms.
 */
public interface AccessManager {

    /**
     * Logs a user in.
     * @param handler supplies the credentials to the login modules
     * @param userName the name given by the user, used for logging only
     * @return the authenticated user
     * @throws LoginException if the login fails
     */
    public SecurityUser authenticate(CallbackHandler handler, String userName)
            throws LoginException;
}
