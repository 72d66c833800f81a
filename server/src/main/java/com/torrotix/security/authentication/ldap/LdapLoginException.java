package com.torrotix.security.authentication.ldap;

import javax.security.auth.login.LoginException;

/**
 * A login failure caused by the directory: a failed bind, a missing user or a search error.
 */
public class LdapLoginException extends LoginException {
    private static final long serialVersionUID = 1L;

    public LdapLoginException(String message) {
        super(message);
    }

    public LdapLoginException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
