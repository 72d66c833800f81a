/*
 * Stores, lists, looks up and deletes auth tokens. Each token belongs to a user and carries an
 * expiration, a description, a system user and a host.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;

import java.util.List;

/**
 * Persistence operations for auth tokens.
 */
public interface AuthTokenFactory {

    /**
     * @see AuthToken#AuthToken(SecurityUser, long, String, String, String)
     */
    public AuthToken createAuthToken(SecurityUser user, long expiration, String description,
            String systemUser, String host);

    public void deleteAuthToken(AuthToken token);

    public void deleteExpiredAuthTokens();

    public List<AuthToken> getAllAuthTokens();

    /**
     * Looks up a token by its record id. This is distinct from getAuthTokenByToken, which takes
     * the token string itself.
     */
    public AuthToken getAuthTokenById(String id);

    public AuthToken getAuthTokenByToken(String token);
}
