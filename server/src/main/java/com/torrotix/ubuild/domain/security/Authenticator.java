package com.torrotix.ubuild.domain.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a user's credentials and makes the user the current unit of work's user. The server
 * authenticates through JAAS ({@link JAASAuthenticator}).
 */
public abstract class Authenticator {

    private static final Authenticator instance = new JAASAuthenticator();

    public static Authenticator getInstance() {
        return instance;
    }

    /**
     * @param request the HTTP request, whose Authorization header is read when no name and
     *        password are given; may be null
     * @throws AuthorizationException if the user can not be authenticated
     */
    public abstract UBuildUser authenticateUser(HttpServletRequest request, String name, String pass)
        throws AuthorizationException;

    /**
     * @throws AuthorizationException if the guest user can not be found
     */
    public abstract UBuildUser authenticateGuest()
        throws AuthorizationException;
}
