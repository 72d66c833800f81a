/*
 * Runs a JAAS login against the configuration entry named by the application name and returns the
 * SecurityUser principal that the login modules placed in the subject. Each call builds a fresh
 * LoginContext and Subject, so logins share no state.
 */
package com.torrotix.security;

import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Authenticates in this process through JAAS, with the login configuration entry of the given
 * application name (see LoginConfiguration).
 */
public class LocalAccessManager implements AccessManager {

    private static final Logger log = Logger.getLogger(LocalAccessManager.class);

    private final String applicationName;

    public LocalAccessManager(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * userName appears only in the log and error text; the credentials reach the login modules
     * through the handler.
     */
    @Override
    public SecurityUser authenticate(CallbackHandler handler, String userName)
            throws LoginException {
        // A new empty Subject for each call keeps principals from one login out of another.
        LoginContext context = new LoginContext(applicationName, new Subject(), handler);
        context.login();
        Set<SecurityUser> users = context.getSubject().getPrincipals(SecurityUser.class);
        // A login that succeeds but adds no SecurityUser principal is still refused.
        if (users.isEmpty()) {
            throw new LoginException("No user principal after login of " + userName);
        }
        // If the modules add several SecurityUser principals, the one the set's iterator yields
        // first is returned.
        SecurityUser user = users.iterator().next();
        if (log.isDebugEnabled()) {
            log.debug("Authenticated " + userName + " as user " + user.getId());
        }
        return user;
    }
}
