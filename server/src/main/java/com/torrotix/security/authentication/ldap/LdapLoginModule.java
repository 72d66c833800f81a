package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * LDAP login module
 * LdapLoginModule is able to authenticate against
 * different LDAP servers. It locates an entry for the
 * user in the LDAP structure and tries to perform a bind
 * using this DN.
 */

public class LdapLoginModule implements LoginModule {

    private static final Logger log = Logger.getLogger(LdapLoginModule.class);

    private static final String AUTH_TOKEN_USER_ALLOWED = "com.torrotix.security.authentication.ldap.authTokenUserAllowed";
    
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Callback[] authorizationCallbacks;
    private String userName;
    private String password;
    private String name;
    private String email;
    private String imId;
    private SecurityUser user;
    private String userDN;
    private AuthenticationRealm realm;
    private LdapAuthenticationProperties ldap;
    private LdapUtil util = new LdapUtil();
    private boolean isAuthTokenUserAllowed = Boolean.getBoolean(AUTH_TOKEN_USER_ALLOWED);

    @Override
    public boolean abort() throws LoginException {
        logout();
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        if (user == null) {
            return false;
        }
        user.setLastLoginDate(System.currentTimeMillis());
        subject.getPrincipals().add(user);
        return true;
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        ldap = new LdapAuthenticationProperties(realm);
    }
    
    /**
     * Called by underlying JAAS framework once for each login attempt.
     * This method reads the user name and password from the callback handler
     * and tries to authenticate the user against the LDAP server.
     *
     * @return true if the user has been successfully authenticated, false otherwise
     * @throws javax.security.auth.login.LoginException if any LDAP error occurs
     */
    @Override
    public boolean login() throws LoginException {
        if (this.callbackHandler == null) {
            throw new LdapLoginException("No CallbackHandler Specified");
        }

        final Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);

        try {
            this.callbackHandler.handle(callbacks);
            this.userName = ((NameCallback) callbacks[0]).getName();
            
            if (!this.isAuthTokenUserAllowed && StringUtils.equals("PasswordIsAuthToken", this.userName)) {
                if (log.isTraceEnabled()) {
                    log.trace("Refusing to attempt to bind to LDAP with username 'PasswordIsAuthToken' because system property '" + AUTH_TOKEN_USER_ALLOWED + "' is false.");
                }
                return false;
            }
            
            // if we are not auto-importing users, then check that they exist
            if (ldap.isManualUserImport()) {
                final SecurityUser user = SecurityConfiguration.getUserFactory().getUserByName(this.realm, this.userName);
                if (user == null) {
                    throw new LdapLoginException("User must be imported before logging in");
                }
            }

            if (StringUtils.isBlank(this.userName)) {
                throw new LdapLoginException("User is null!");
            }

            // is user allowed
            if (!ldap.isAllowed(this.userName)) {
                throw new LoginException("Username not allowed by " + this.realm.getName() + " filters");
            }

            char[] charPassword = ((PasswordCallback) callbacks[1]).getPassword();
            if (charPassword == null) {
                charPassword = new char[0];
            }
            if (charPassword.length == 0) {
                throw new LdapLoginException("Password is empty!");
            }
            this.password = new String(charPassword);
        } catch (IOException ioe) {
            throw new LdapLoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LdapLoginException("Error: Callback " + uce.getCallback().toString() + " Not Available");
        }

        return isUserAuthentic();
    }

    @Override
    public boolean logout() {
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        userName = null;
        password = null;
        email = null;
        imId = null;

        return true;
    }

    protected boolean isUserAuthentic() throws LoginException {
        boolean userFound = false;
        final InitialDirContext searchCtx = util.createContext(ldap.getConnectionProps());
        try {
            userFound = attemptUserBind(searchCtx);
            if (userFound) {
                user = util.createUserAsNeeded(realm, searchCtx, userName, userDN, name, email, imId, authorizationCallbacks, ldap.isUserCaseSensitive());
            }
        } catch (Exception e) {
            throw new LdapLoginException("Error occurred during LDAP Authentication: " + e.getMessage(), e);
        } finally {
            util.closeContext(searchCtx);
        }
        return userFound;
    }

    /**
     * Attempt to bind as the user.
     *
     * @param searchCtx The base ldap connection context
     * @return true if we were able to bind as the user, false otherwise
     * @throws LdapLoginException If there is a problem binding as the user
     * @throws NamingException If there is a problem binding as the user
     */
    public boolean attemptUserBind(final InitialDirContext searchCtx) throws LdapLoginException, NamingException {
        boolean foundUser = false;

        // first, try to bind as the user by substituting the full pattern
        if (!StringUtils.isEmpty(ldap.getUserPattern())) {
            final MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
            userDN = dnFormat.format(new String[]{userName == null ? null : Rdn.escapeValue(userName)});
            if (log.isDebugEnabled()) {
                log.debug("User DN: " + userDN);
            }
            return bindAsUser();
        }

        final String baseDN = ldap.getUserBase();
        final String searchPattern = ldap.getUserSearch();
        final MessageFormat searchFormat = new MessageFormat(searchPattern);
        String search = searchFormat.format(new String[]{escapeFilterValue(userName)});

        final boolean searchSubtree = ldap.isUserSearchSubtree();
        final NamingEnumeration<SearchResult> results = util.search(searchCtx, baseDN, search, null, searchSubtree);
        try {
            if (results.hasMore()) {
                // try each search result until a bind succeeds
                while (!foundUser && results.hasMore()) {
                    final SearchResult result = results.next();
                    try {
                        String resultName = null;
                        resultName = result.getName();

                        userDN = util.getUserDNFromSearchResult(searchCtx, result, baseDN);
                        if (log.isDebugEnabled()) { 
                            log.debug("Result DN: " + userDN); 
                        }

                        try {
                            foundUser = bindAsUser();
                        } catch (LoginException e) {
                            if (!results.hasMore()) {
                                String message = "Error occurred while attempting to bind to LDAP as the user(s) returned from a search."
                                        + " User Base is: " + baseDN + ", Result Name is: " + resultName + ", User DN is: " + userDN + ", Error is: " + e.getMessage();
                                log.warn(message);
                                throw new LdapLoginException(message, e);
                            }
                        }
                    } finally {
                        util.closeSearchResult(result);
                    }
                }
            }
            else {
                throw new LdapLoginException("User: " + userName + " not found in the search: " + baseDN);
            }
        } finally {
            util.closeNamingEnumeration(results);
        }

        return foundUser;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Bind as the user we are authenticating.
     *
     * A new connection to the ldap server must be opened with the user's name and password to insure that they
     * actually are who the say they are.
     *
     * @return true if the user was able to bind
     * @throws LdapLoginException If there was some error attempting to get information from the ldap server
     */
    protected boolean bindAsUser() throws LdapLoginException {
        // create a new context for binding as the user
        final InitialDirContext userCtx = util.createContext(
                new LdapConnection.AuthenticationBuilder()
                        .contextFactory(ldap.getContextFactory())
                        .url(ldap.getUrl())
                        .userDN(userDN)
                        .password(password)
                        .create());
        try {
            // check that they can list their own dn
            NamingEnumeration<NameClassPair> result = userCtx.list(userDN);
            util.closeNamingEnumeration(result);

            // read the user's attributes
            readUserAttributes(userCtx);
        } catch (Exception e) {
            throw new LdapLoginException("Error occurred while attempting to bind to LDAP as the user returned from a search."
                    + " UserDN is: " + userDN, e);
        } finally {
            util.closeContext(userCtx);
        }

        return true;
    }

    /**
     * Read the user's name, email and IM attributes from the user's dn.
     *
     * @param context The user's ldap connection context.
     */
    protected void readUserAttributes(InitialDirContext context) {
        try {
            final Attributes attributes = context.getAttributes(userDN);

            if (log.isTraceEnabled()) {
                NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
                try {
                    while (attrEnum.hasMore()) {
                        log.trace("Read attribute of " + userDN +  ": " + attrEnum.next().toString());
                    }
                } finally {
                    util.closeNamingEnumeration(attrEnum);
                }
            }

            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                name = util.getAttribute(attributes, ldap.getNameAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
        } catch (NamingException e) {
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
        }
    }
}
