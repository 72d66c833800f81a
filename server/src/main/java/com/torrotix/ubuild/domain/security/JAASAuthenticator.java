/*
 * Authenticates a login through the configured access manager and maps the resulting security user
 * to a stored uBuild user, creating that user on first login and copying the non-blank actual
 * name, email and IM id onto it. Credentials come from the arguments or, when both are null and a
 * request exists, from a Basic Authorization header. The current unit of work runs as the system
 * user during the lookup and afterwards holds the authenticated user, or null on failure. Failures
 * whose message means "all modules ignored" are recognised in English or in the localized text
 * resolved once at class load.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.security.AccessManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpLoginCallbackHandler;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.MissingResourceException;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sun.security.util.ResourcesMgr;

/**
 * Authenticate using a pluggable authentication service (JAAS).
 * Only authentication is performed.
 * Users are retrieved from the internal uBuild data store.
 */
public class JAASAuthenticator 
    extends Authenticator {

    
    /**
     * Logger
     */
    private static final Logger log =
        Logger.getLogger(JAASAuthenticator.class);
    
    public static final String SECONDARY_AUTH_REQUEST_PARAM = "secondaryAuth";
    
    /**
     * The translated message for "all modules ignored".  
     */
    @SuppressWarnings("restriction")
    private static final String ALL_MODULES_IGNORED_MSG;
    
    
    static {
        // If the resource key is missing, the localized message stays null and
        // isAllIgnoredException then matches only the English text, because it checks for an empty
        // value first.
        String translatedString = null;
        try {
            translatedString = ResourcesMgr.getString(
                    "Login.Failure.all.modules.ignored");
        }
        catch (MissingResourceException e) {
            // Logged only at debug level, since a missing translation just disables localized
            // matching.
            log.debug(e,e);
        }
        
        ALL_MODULES_IGNORED_MSG = translatedString;
    }
    
    
    /**
     * Returns the authenticated user, or null when the login failed with "all modules ignored";
     * any other failure becomes an AuthorizationException.
     */
    @Override
    public UBuildUser authenticateUser(HttpServletRequest request, String name, String pass) 
        throws AuthorizationException {
        
        UBuildUser ubuildUser = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            // The lookup and any store below run under the system user, because the real user is
            // not known yet.
            uow.setUser(UBuildUserFactory.getSystemUser());
            
            // The header is read only when both credentials are null; if a caller passes a name
            // with a null password, the header is ignored.
            if (request != null 
                    && name == null 
                    && pass == null) {
                String authHeaderValue = request.getHeader("Authorization");
                // A missing or empty header leaves both name and pass null, and they are passed on
                // to the access manager as null.
                if (StringUtils.isNotEmpty(authHeaderValue)) {
                    BasicAuthenticationParser basicAuthParser = new BasicAuthenticationParser();
                    basicAuthParser.parseHeaderValue(authHeaderValue);
                    name = basicAuthParser.getName();
                    pass = basicAuthParser.getPassword();
                }
            }
            
            AccessManager accessManager = AccessManagerFactory.getAccessManager();
            
            HttpLoginCallbackHandler httpLoginHandler = 
                new HttpLoginCallbackHandler(request, name, pass);
            
            // The access manager gets the credentials through the callback handler; the name is
            // passed separately as well.
            SecurityUser userPri = accessManager.authenticate(httpLoginHandler, name);
            
            if (userPri == null) {
                throw new LoginException("User Principal not found after login");
            }
            if (!userPri.isEnabled()) {
                throw new LoginException("User account deactivated");
            }
            
            //find the ubuild user in the database
            ubuildUser = UBuildUserFactory.getInstance().restoreForSecurityUserId(userPri.getId());
            // A first successful login creates and stores the local user record for that security
            // user.
            if (ubuildUser == null) {
                //create this user if they do not exist
                ubuildUser = new UBuildUser(userPri);
                ubuildUser.store();
            }
            
            // Blank values never overwrite stored ones, so an empty email from the security user
            // keeps the existing address.
            if (StringUtils.isNotBlank(userPri.getActualName())) {
                ubuildUser.setActualName(userPri.getActualName());
            }
            
            if (StringUtils.isNotBlank(userPri.getEmail())) {
                ubuildUser.setEmailAddress(userPri.getEmail());
            }
     
            if (StringUtils.isNotBlank(userPri.getImId())) {
                ubuildUser.setImId(userPri.getImId());
            }
            
            // The commit persists a newly created user together with the attribute updates above.
            uow.commit();
        }
        catch (LoginException e) {
            // A warning is logged only when a name is known, so header-less anonymous attempts
            // don't log a warning here.
            if (StringUtils.isNotEmpty(name)) {
                log.warn("Failed login attempt for user " + name);
                if (log.isDebugEnabled()) {
                    log.debug("Cause of previous warning: " + e, e);
                }
            }
            String msg = e.getMessage();
            
            //an "all modules ignored" failure is not reported as an error; no user is returned
            if (!isAllIgnoredException(e)) {
                log.error(msg, e);
                throw new AuthorizationException(msg, e);
            }
        }
        catch (Exception e) {
            //roll back any persistence changes made above
            ubuildUser = null;
            try {
                // A failed cancel is only logged, so the original exception is still the one
                // wrapped and rethrown.
                uow.cancel();
            }
            catch (PersistenceException pe) {
                log.error(pe);
            }
            log.error(e.getMessage(), e);
            throw new AuthorizationException(e.getMessage(), e);
        }
        finally {
            // Runs on every path: the unit of work ends up with the authenticated user on success
            // and with null after any failure, so the system user set above never stays in place.
            uow.setUser(ubuildUser);
        }
        
        return ubuildUser;
    }

    
    /**
     * Checks whether a login exception is an "all modules ignored" error, in
     * English or in the localized form of the message.
     *
     *@param e     login exception to check
     *
     *@return      true if the login exception is an 'all modules ignored' login exception, otherwise false
     */
    @SuppressWarnings("restriction")
    private boolean isAllIgnoredException(LoginException e) {
        String msg = e.getMessage();
        // Case-insensitive substring match, so the phrase still matches when wrapped in longer
        // message text.
        if (StringUtils.containsIgnoreCase(msg, "all modules ignored")) {
            //English format
            return true;
        }
        else if (StringUtils.isNotEmpty(ALL_MODULES_IGNORED_MSG) && StringUtils.containsIgnoreCase(msg, ALL_MODULES_IGNORED_MSG)) {
            //Localized format
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Loads the guest user, wraps a persistence failure in AuthorizationException, and makes the
     * guest the current unit of work's user.
     */
    @Override
    public UBuildUser authenticateGuest() 
        throws AuthorizationException {
        UBuildUser guest;
        try {
             guest = UBuildUserFactory.getGuestUser();
        }
        catch (PersistenceException e) {
            throw new AuthorizationException(e);
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        scope.setUser(guest);
        
        return guest;
    }
    
}
