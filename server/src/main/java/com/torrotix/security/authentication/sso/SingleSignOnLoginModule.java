/*
 * Implements a JAAS login module that authenticates a user from HTTP header values instead of a
 * password. login() builds one callback list: the user header, the optional email and full-name
 * headers, and whatever callbacks each authorization realm's module asks for. It hands the whole
 * list to the handler in a single call. commit() then loads or creates the persisted user,
 * refreshes its name and email, syncs its group membership from each authorization realm, and adds
 * it to the subject as a principal. The realmCallbacks map filled by login() is read during
 * commit(), so login() must run first on the same instance.
 */
package com.torrotix.security.authentication.sso;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authentication.ldap.LdapAuthenticationProperties;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SingleSignOnLoginModule implements LoginModule {

    private static final Logger log = Logger
        .getLogger(SingleSignOnLoginModule.class);
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Set only after the user header has been read and found non-empty; commit() does nothing
     * unless it is true.
     */
    private boolean succeeded = false;
    /**
     * Set at the start of commit(), before the user is created or loaded. abort() checks it to
     * choose between resetting and calling logout().
     */
    private boolean commitSucceeded = false;
    private String username;
    private SecurityUser user;
    private String userEmail;
    private String fullName;
    private AuthenticationRealm realm;
    private SingleSignOnAuthenticationProperties props;
    private LdapAuthenticationProperties ldap;
    /**
     * Overwritten on each pass of the realm loop in login(), so afterwards it holds only the last
     * realm's array; the per-realm arrays live in realmCallbacks.
     */
    private Callback[] authorizationCallbacks;
    /**
     * Filled in login() with each authorization realm's callbacks, a null value when a module
     * offers none. The handler fills these callback objects in place, and createUserAsNeeded later
     * passes each realm's filled array to that realm's group lookup.
     */
    private Map<AuthorizationRealm, Callback[]> realmCallbacks = new HashMap<AuthorizationRealm, Callback[]>();
    private LdapUtil util = new LdapUtil();

    public void initialize(Subject subject,
            CallbackHandler callbackHandler,
            Map<String,?> sharedState,
            Map<String,?> options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // The options map must carry the realm under the key "AuthenticationRealm"; both property
        // objects are built from it, and login() and commit() both depend on it.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        this.props = new SingleSignOnAuthenticationProperties(realm);
        this.ldap = new LdapAuthenticationProperties(realm);
    }

    public boolean login() throws LoginException {


        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }

        List<Callback> callbacks = new ArrayList<Callback>();

        // The user-header callback is always first in the list and is the only header the login
        // requires.
        HttpHeaderCallback userCallback = new HttpHeaderCallback(props.getUserHeaderName());
        callbacks.add(userCallback);
        
        HttpHeaderCallback emailCallback = null;
        // A blank configured header name skips the callback, so userEmail stays null and the
        // stored email is left alone in createUserAsNeeded. The full-name header below follows the
        // same rule.
        if (!StringUtils.isBlank(props.getEmailHeaderName())) {
            emailCallback = new HttpHeaderCallback(props.getEmailHeaderName());
            callbacks.add(emailCallback);
        }

        HttpHeaderCallback fullNameCallback = null;
        if (!StringUtils.isBlank(props.getFullNameHeaderName())) {
            fullNameCallback = new HttpHeaderCallback(props.getFullNameHeaderName());
            callbacks.add(fullNameCallback);
        }

        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // A new module is created here only to obtain callbacks. getUserGroups creates another
            // one, so the two are linked by the realmCallbacks map, not by the module instance.
            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            authorizationCallbacks = authorizationModule.getCallbacks(authorizationRealm);
            realmCallbacks.put(authorizationRealm, authorizationCallbacks);
            if (authorizationCallbacks != null) {
                Collections.addAll(callbacks, authorizationCallbacks);
            }
        }

        // Interact with the callback handler
        try {
            // One handle call fills the header callbacks and every realm's callbacks together; the
            // values are read only after it returns.
            callbackHandler.handle(callbacks.toArray(new Callback[0]));

            username = userCallback.getHeaderValue();
            // A missing or empty user header fails the login, and succeeded stays false.
            if (username == null || username.length() == 0) {
                throw new LoginException("User header not found for Single Sign-On Authentication");
            }
            if (emailCallback != null)
                userEmail = emailCallback.getHeaderValue();
            if (fullNameCallback != null)
                fullName = fullNameCallback.getHeaderValue();
            succeeded = true;
        }
        catch (Exception e) {
            // Every exception is rewrapped with only its message. This includes the LoginException
            // thrown above and any IOException or UnsupportedCallbackException from the handler.
            throw new LoginException(e.getMessage());
        }

        return succeeded;
    }

    /**
     * Returns false without side effects when login() did not succeed. Otherwise it persists or
     * refreshes the user and group links before adding the principal. An exception from
     * createUserAsNeeded leaves commitSucceeded true and the principal unadded.
     */
    public boolean commit() throws LoginException {
    	boolean result = false;
        if (succeeded) {
            commitSucceeded = true;
            user = createUserAsNeeded(realm, username, fullName, userEmail);
            // The timestamp is set in milliseconds on the user object; no explicit save follows it
            // in this method.
            user.setLastLoginDate(System.currentTimeMillis());
            subject.getPrincipals().add(user);
            result = true;
        }
        return result;
    }

    /**
     * Returns false when this module's login failed. Otherwise it returns true after undoing this
     * module's part: it clears the flag if commit never ran, or calls logout() if commit ran but
     * the overall login failed elsewhere.
     */
    public boolean abort() {
    	boolean result = true;
        if (!succeeded) {
            result = false;
        }
        else if (succeeded && !commitSucceeded) {
            // login succeeded but overall authentication failed
            succeeded = false;
        }
        else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }
        return result;
    }

    public boolean logout() {
        // Removes only the user this module added. Always returns true.
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        // Clearing both flags means a later abort() on this instance takes the first branch and
        // returns false.
        succeeded = false;
        commitSucceeded = false;
        return true;
    }

    /*
     * If the user does not already exist, then create the user and add to the appropriate groups.
     * If the user does exist, then the user should be added to the appropriate groups if
     * a group mapping exists.
     */
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm,
            String userName,
            String fullName,
            String email) throws LoginException {

        SecurityUser user = null;
        UserFactory manager = SecurityConfiguration.getUserFactory();

        // On the first SSO login the user is created here. Later logins take the else branch and
        // reuse the stored user.
        if (!manager.userExists(realm, userName, false)) {
            try {
                log.debug("Creating SSO user '" + userName + "'.");
                user = manager.createUser(realm, userName, null);
                // The new user is saved through the session from the Hibernate lookup before any
                // event or group change refers to it.
                HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(user);

                // The creation event is fired only when listeners are registered.
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                        new UserCreatedEvent(user).fire();
                }
            }
            catch (AirSecurityException e) {
                // A creation failure ends the login, so group syncing never runs for a user that
                // was not created.
                throw new LoginException(e.getMessage());
            }
        }
        else {
            // SSO user already exists. Update the email and full name.
            user = manager.getUserByName(realm, userName);
            // The existence check passed but the lookup returned nothing, so the login fails
            // instead of continuing with a null user.
            if (user == null) {
                throw new LoginException("Inconsistent persistence of user '" + userName
                        + "'. User was found but user object could not be retrieved."
                        + " Please try authentication again.");
            }
            else {
                log.debug("SSO user '" + user.getName() + "' already exists"
                        + " as GUID '" + user.getId() + "'.");
            }
        }

        // A supplied header value always overwrites the stored name. A missing value never erases
        // one: with stored "Ann Lee" and a null header, the name is kept, and only an already-null
        // name is set again to null. Email below follows the same rule.
        if ((fullName != null) || (user.getActualName() == null)) {
            user.setActualName(fullName);
        }

        if ((email != null) || (user.getEmail() == null)) {
            user.setEmail(email);
        }

        // Starts as the user's current groups. Each group a realm says the user belongs to is
        // removed from this list, so what remains afterwards are the groups to leave.
        List<Group> extraGroups = user.getGroups();
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        // Iterate through each group that the user should belong to and add them to the group.
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // Each realm receives the callbacks it asked for in login(), now filled by the
            // handler.
            Group[] groups = getUserGroups(authorizationRealm, user, userName, realmCallbacks.get(authorizationRealm));
            if (groups != null) {
                for (Group group : groups) {
                    log.debug("User " + user.getName() + " should be in group " + group.getName());
                    if (extraGroups != null) {
                        extraGroups.remove(group);
                    }
                    // Membership is added and the group updated in the session only when missing,
                    // so repeated logins make no duplicate changes.
                    if (group.containsUser(user) == false) {
                        log.debug("Adding SSO user '" + user.getName() + "'"
                                + " to group '" + group.getName() + "'.");
                        group.addUser(user);
                        HibernateSecurityConfig.getInstance().getSessionLookup()
                            .getSession().update(group);
                    }
                }
            }
        }
        // Now remove the user from groups that they should no longer be in.
        if (extraGroups != null) {
            for (Group group : extraGroups) {
                // Only groups owned by one of this authentication realm's authorization realms are
                // left. A group from any other realm stays untouched even though no realm listed
                // it.
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    group.removeUser(user);
                    HibernateSecurityConfig.getInstance().getSessionLookup()
                        .getSession().update(group);
                }
            }
        }
        return user;
    }

    /**
     * Builds a context whose only entry is the login name under "UserName" and asks a new module
     * from the realm for the groups. A null result means no groups from that realm.
     */
    protected Group[] getUserGroups(AuthorizationRealm authorizationRealm, SecurityUser user, String userName,
            Callback[] callbacks) throws LoginException {
        Group[] groups = null;
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("UserName", userName);
        AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
        groups = authorizationModule.getUserGroups(user, authorizationRealm, context, callbacks);
        return groups;
    }
}
