package com.torrotix.ubuild.services.authtoken;

import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.services.ServiceLifecycleException;
import com.torrotix.ubuild.spring.SpringSupport;

/**
 * This service allows for the creation,
 * lookup and removal of AuthTokens.
 */
public abstract class AuthTokenService {

    /**
     * singleton.
     */
    private static AuthTokenService instance = null;

    /**
     * This is the accepted HTTP Header containing the
     * AuthToken.
     */
    public static final String AUTH_TOKEN_HEADER =
        "Authorization-Token";

    /**
     * @return the singleton instance.
     */
    public static synchronized AuthTokenService getInstance() {
        // The instance is created on first use from the Spring bean "auth-token-service", and
        // later calls return that same instance.
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    /**
     * Create the instance
     */
    private static synchronized void createInstance() {
        // Checked again under the same class lock, so the bean is looked up at most once.
        if (instance == null) {
            // The bean must be an AuthTokenService. Otherwise the cast throws ClassCastException,
            // instance stays null, and the next call tries again.
            AuthTokenService service =
                (AuthTokenService)SpringSupport
                    .getInstance()
                    .getBean("auth-token-service");
            instance = service;
        }
    }


    /**
     * Create a new AuthToken for the current user
     * @param duration token duration; <= 0 means no expiration
     * @return The new token.
     */
    public abstract String createToken(
            long duration);


    /**
     * Create a new AuthToken for the current user and given description
     * @param duration token duration; <= 0 means no expiration
     * @param description token description
     * @return The new token.
     */
    public abstract String createToken(
            long duration, String description);


    /**
     * Create a new AuthToken for the given user and description
     *
     * @param user the requesting user.
     * @param duration token duration; <= 0 means no expiration
     * @param description token description
     * @return The new token.
     */
    public abstract String createToken(
            UBuildUser user, long duration, String description);


    /**
     * Lookup the given AuthToken to determine if it
     * exists and the token is valid.
     *
     * @param tokenStr A string representing the token
     *
     * @return true if found and valid.
     */
    public abstract boolean lookupToken(String tokenStr);


    /**
     * Lookup the given AuthToken to determine if it
     * exists, and if so, delete it.
     *
     * @param tokenStr A string representing the token
     *
     * @return true if the token was found.
     */
    public abstract boolean removeToken(String tokenStr);


    /**
     * Lookup the given AuthToken id to determine if it
     * exists, and if so, delete it.
     *
     * @param id A string representing the token id
     *
     * @return true if the token was found.
     */
    public abstract boolean removeTokenById(String id);

    
    /**
     * Start the service
     * @throws ServiceLifecycleException on error
     */
    public abstract void start()
        throws ServiceLifecycleException;
    
    
    /**
     * Stop the service
     * @throws ServiceLifecycleException on error
     */
    public abstract void stop()
        throws ServiceLifecycleException;
}
