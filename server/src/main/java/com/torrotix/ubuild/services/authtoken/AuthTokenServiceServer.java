/*
 * Implements the auth token service on the server by storing tokens through the AuthTokenFactory
 * from SecurityConfiguration. Every create or delete is followed by a commit of the current
 * UnitOfWork. createToken turns a relative duration into an absolute expiry, lookupToken checks
 * that a token exists and has not expired, and the remove methods delete a token found by its
 * value or its ID. Both start and stop purge expired tokens, and stop first counts expired and
 * valid tokens for its log. Checked PersistenceExceptions are rethrown as
 * PersistenceRuntimeException.
 */
package com.torrotix.ubuild.services.authtoken;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.ServiceLifecycleException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the server side implementation of the AuthTokenService.
 * It should only be created via SpringSupport.
 */
public final class AuthTokenServiceServer
        extends AuthTokenService {
    /**
     * Logger.
     */
    private static final Logger log =
        Logger.getLogger(AuthTokenServiceServer.class);

    /**
     * Constructor
     */
    protected AuthTokenServiceServer() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createToken(long duration) {
        // Uses the user of the current unit of work and no description.
        return createToken(UnitOfWork.getCurrent().getUser(),
                           duration, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createToken(long duration, String description) {
        return createToken(UnitOfWork.getCurrent().getUser(),
                           duration, description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createToken(UBuildUser user, long duration, String description) {
        // At current time T with a duration of 60000, the expiry is T + 60000. A duration of 0 or
        // less gives Long.MAX_VALUE, which is the no-expiration case.
        long expiration = duration <= 0
                ? Long.MAX_VALUE
                : System.currentTimeMillis() + duration;
        try {
            SecurityUser secUser = user.getSecurityUser();
            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
            AuthToken token = tokenFactory.createAuthToken(secUser, expiration, description, user.getName(), null);
            String tokenStr = token.getToken();

            // The commit makes the token persistent before its string is returned to the caller.
            UnitOfWork.getCurrent().commit();
            
            return tokenStr;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean lookupToken(String tokenStr) {
        boolean isValid = false;
        // A null token string returns false without querying the factory.
        if (tokenStr != null) {
            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
            AuthToken secToken = tokenFactory.getAuthTokenByToken(tokenStr);

            if (secToken != null) {
                log.trace("Found authToken");
    
                // Validity depends only on the token's own isExpired check; an expired token is
                // not deleted here.
                if (!secToken.isExpired()) {
                    isValid = true;
                } else {
                    log.warn("Requested token is present but expired");
                }
            }
        }

        return isValid;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeToken(String tokenStr) {
        try {
            boolean result = false;

            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();

            AuthToken token = tokenFactory.getAuthTokenByToken(tokenStr);
            if (token != null) {
                // The result is set before the delete, but a failed delete throws, so true is
                // returned only after a successful delete and commit.
                result = true;
                tokenFactory.deleteAuthToken(token);
                // The commit runs only when a token was actually deleted.
                UnitOfWork.getCurrent().commit();

                log.debug("Remove authToken");
            }

            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeTokenById(String id) {
        try {
            boolean result = false;

            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();

            AuthToken token = tokenFactory.getAuthTokenById(id);
            if (token != null) {
                result = true;
                tokenFactory.deleteAuthToken(token);
                UnitOfWork.getCurrent().commit();

                log.debug("Remove authTokenId:" + id);
            }

            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Clear expired authTokens
     */
    protected void clear() {
        try {
            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();

            // All expired tokens are removed in one call and committed together.
            tokenFactory.deleteExpiredAuthTokens();
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start()
            throws ServiceLifecycleException {
        // Purges expired tokens that are already stored when the service starts.
        clear();
    }

    @Override
    public void stop() 
            throws ServiceLifecycleException {
        // These counts are used only for the shutdown log, and null entries in the list are
        // skipped.
        int expiredTokens = 0;
        int validTokens = 0;
        
        AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
        List<AuthToken> tokenList = tokenFactory.getAllAuthTokens();
        for (AuthToken token : tokenList) {
            if (token != null) {
                if (token.isExpired()) {
                    expiredTokens += 1;
                }
                else {
                    validTokens += 1;
                }
            }
        }
        
        if (expiredTokens > 0) {
           log.info("Found " + expiredTokens + " expired AuthTokens at shutdown");
        }
        
        if (validTokens > 0) {
            log.info("Found " + validTokens + " valid AuthTokens at shutdown");
        }

        // The tokens are counted before the purge, so the expired count matches the tokens that
        // this call deletes.
        clear();
    }
}
