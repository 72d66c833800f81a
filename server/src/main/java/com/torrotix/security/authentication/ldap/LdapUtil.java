package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapUtil {
    private static final Logger log = Logger.getLogger(LdapUtil.class);
    private static final String LDAP_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.read.timeout";
    private static final String LDAP_DEREF_ALIASES ="java.naming.ldap.derefAliases";

    /**
     * This one table backs every context the instance creates, so each createContext call must
     * overwrite or remove every key it relies on, or values from an earlier call leak into the
     * next bind.
     */
    private Hashtable<String, String> env;

    public LdapUtil() {
        env = new Hashtable<String, String>();
    }

    public InitialDirContext createContext(LdapConnectionProperties ldap) throws LdapLoginException {
        LdapConnection connection = new LdapConnection.AuthenticationBuilder()
                                        .contextFactory(ldap.getContextFactory())
                                        .url(ldap.getUrl())
                                        .userDN(ldap.getConnectionName())
                                        .password(ldap.getConnectionPwd())
                                        .create();
        return createContext(connection);
    }
    
    public InitialDirContext createContext(LdapConnection connection) throws LdapLoginException {
        // A null or empty DN means an anonymous bind. The password is never checked on its own, so
        // a DN with no password still counts as a user bind.
        boolean bindWithUser = (connection.getUserDN() != null) &&
                               (connection.getUserDN().length() > 0);

        // The read timeout is in milliseconds, so the default of 30000 waits 30 seconds for a
        // reply. A system property of the same name overrides it.
        String timeout = System.getProperty(LDAP_TIMEOUT_PROPERTY, "30000");
        String derefAliases = System.getProperty(LDAP_DEREF_ALIASES, "always");
        try {
            // Enable connection pooling
            env.put("com.sun.jndi.ldap.connect.pool", "true");
            
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    connection.getContextFactory());
            env.put(Context.PROVIDER_URL, connection.getUrl());
            env.put(LDAP_TIMEOUT_PROPERTY, timeout);
            // Set the system property for alias dereferencing
            env.put(LDAP_DEREF_ALIASES, derefAliases);
            if (bindWithUser) {
                env.put(Context.SECURITY_PRINCIPAL, connection.getUserDN());
                env.put(Context.SECURITY_CREDENTIALS,
                        connection.getPassword());
            }
            else {
                // drop credentials left over from an earlier bind
                env.remove(Context.SECURITY_PRINCIPAL);
                env.remove(Context.SECURITY_CREDENTIALS);
            }
            // The authentication type and referral mode are set on every call, so each one always
            // reflects the current connection.
            env.put(Context.SECURITY_AUTHENTICATION, connection.getAuthType());
            env.put(Context.REFERRAL, connection.getReferral());
            
            return new InitialDirContext(env);
        }
        catch (Exception e) {
            // The message names the URL and the DN but never the password.
            if (bindWithUser) {
                throw new LdapLoginException("Error occurred while attempting to "
                        + "bind to LDAP as a user. LDAP URL is: " + connection.getUrl()
                        + ", UserDN is: " + connection.getUserDN() + ", Error is: "
                        + e.getMessage(), e);
            }
            throw new LdapLoginException("Error occurred while attempting to "
                    + "bind to LDAP as a anonymous user. LDAP URL is: " 
                    + connection.getUrl() + ", Error is: " + e.getMessage(), e);
        }
    }

    /**
     * Performs an LDAP search with the provided parameters.
     *
     * @param context the initial directory context for the search
     * @param baseDN the base DN to search from
     * @param search the filter to use for the search
     * @param returnedAttribs array of attributes to retrieve; null to retrieve
     * all attributes
     * @param searchSubtree true to search the whole subtree, false for one level
     *
     * @return enumeration of search results
     */
    public NamingEnumeration<SearchResult> search(
            InitialDirContext context, String baseDN, String search,
            String[] returnedAttribs, boolean searchSubtree) throws NamingException {

        // initialize search controls
        SearchControls controls = new SearchControls();

        if (searchSubtree) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }

        // Leaving the returned attributes unset means every attribute is returned.
        if (returnedAttribs != null) {
            controls.setReturningAttributes(returnedAttribs);
        }

        // perform search
        return context.search(baseDN, search, controls);
    }

    /**
     * Uses the specified LDAP attributes to create a user, if needed.
     *
     * @param context the initial directory context
     * @param userName the name of the user to create
     * @param userDN the DN of the user to be created
     * @param name the common name of the user to create
     * @param email the email of the user to create
     * @param imId the id used for instant messaging
     * @param authorizationCallbacks callbacks for authorization realms that are
     * not provided with a Federated UPA session
     * @return the user account
     * @throws LoginException
     */     
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm, 
            InitialDirContext context, String userName, String userDN, 
            String name, String email, String imId, 
            Callback[] authorizationCallbacks) throws LoginException {

        // This delegates with a case-sensitive lookup of the user name.
        return createUserAsNeeded(realm, context, userName, userDN,
                    name, email, imId, authorizationCallbacks, true);
    }
    
    /**
     * Uses the specified LDAP attributes to create a user, if needed.
     *
     * @param context the initial directory context
     * @param userName the name of the user to create
     * @param userDN the DN of the user to be created
     * @param name the common name of the user to create
     * @param email the email of the user to create
     * @param imId the id used for instant messaging
     * @param authorizationCallbacks callbacks for authorization realms that are
     * not provided with a Federated UPA session
     * @param caseSensitive controls case sensitivity of search for user in 
     *          realm
     * @return the user account
     * @throws LoginException
     */    
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm, 
            InitialDirContext context, String userName, String userDN, 
            String name, String email, String imId, 
            Callback[] authorizationCallbacks, boolean caseSensitive) 
            throws LoginException {
        SecurityUser user = null;
        UserFactory manager = SecurityConfiguration.getUserFactory();
        
        /* 
         * When creating a user from AD, the case of the login should not be
         * trusted because AD is case insensitive. The case of the stored
         * userName may differ from the case of the login, resulting in no
         * user found. The caller therefore controls case sensitivity here.
         */
        if (manager.userExists(realm, userName, caseSensitive)) {
            // The lookup ignores caseSensitive, so a name found by userExists may still fail to
            // load here. That case is rejected rather than creating a duplicate user.
            user = manager.getUserByName(realm, userName);

            if (user == null) {
                throw new LoginException("Inconsistent persistence of user '"
                        + userName + "'. User was found but user object could "
                        + "not be retrieved. Please try authentication again.");
            }

            log.debug("LDAP user '" + user.getName()
                    + "' already exists as GUID '" + user.getId() + "'.");
        }
        else {
            try {
                log.debug("Creating LDAP user '" + userName + "'.");
                // The user is saved and the created event fires before name, email and IM id are
                // filled in below, so listeners see the bare user.
                user = manager.createUser(realm, userName, null);
                
                // save the user before the correct extra information is filled in
                HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(user);
                
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    UserCreatedEvent event = new UserCreatedEvent(user);
                    event.fire();
                }
            }
            catch (AirSecurityException e) {
                // Only the message is passed on. The original exception is not attached as the
                // cause.
                throw new LoginException(e.getMessage());
            }
        }

        // update the user information
        if (name != null || user.getActualName() == null) {
            // A stored value is kept when LDAP supplies null. It is overwritten only when LDAP
            // gives a value or nothing is stored yet.
            user.setActualName(name);
        }
        if (email != null || user.getEmail() == null) {
            user.setEmail(email);
        }
        if (imId != null || user.getImId() == null) {
            user.setImId(imId);
        }
        
        // if the user is present in extra groups, remove them
        List<Group> extraGroups = user.getGroups();
        
        // extraGroups begins as the user's current groups. Every group an authorization realm
        // reports is struck from it, so whatever remains after this loop is membership the realms
        // no longer confirm.
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // add user to groups in this realm
            Group[] groups = getUserGroups(authorizationRealm, 
                    context, user, userDN, userName, authorizationCallbacks);
    
            if (groups != null) {
                for (Group group : groups) {
                    log.debug("User " + user.getName() + " should be in group " + group.getName());
                    
                    if (extraGroups != null) {
                        // if the user is already in the extra list, remove them from it
                        extraGroups.remove(group);
                    }
                    
                    if (!group.containsUser(user)) {
                        log.debug("Adding LDAP user '" + user.getName()
                                + "' to group '" + group.getName() + "'.");
                        group.addUser(user);
                        // The group is updated only when a user was actually added, so repeat
                        // logins for an existing member write nothing.
                        HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                    }
                }
            }
        }
        
        if (extraGroups != null) {
            // groups not returned should be removed
            for (Group group : extraGroups) {
                // Only groups belonging to this realm's authorization realms are dropped. Groups
                // from other realms are left alone.
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    group.removeUser(user);
                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                }
            }
        }

        return user;
    }

    protected Group[] getUserGroups(AuthorizationRealm authorizationRealm, 
            InitialDirContext directoryContext, SecurityUser user, 
            String userDN, String userName, Callback[] callbacks) throws LoginException {
        // initialize the context to be passed to the provider
        Map<String, Object> context = new HashMap<String, Object>();
        // These key strings are what the authorization module reads, so renaming one hides that
        // value from it.
        context.put("LDAPInitialDirectoryContext", directoryContext);
        context.put("UserDN", userDN);
        context.put("UserName", userName);
        
        // A new module is made for each realm on every call.
        AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
        return authorizationModule.getUserGroups(user, authorizationRealm, context, callbacks);
    }

    /**
     * Retrieve an attribute from the specified attribute set.
     *
     * @param attrs the attribute set
     * @param attrName the name of the attribute whose value is returned
     *
     * @return the value of the specified attribute, or null if either (1) the
     * specified attribute is not found or (2) the specified attribute does not
     * have a value
     *
     * @throws NamingException
     */
    public String getAttribute(Attributes attrs, String attrName)
            throws NamingException {

        String value = null;

        // retrieve the attribute
        Attribute atr = attrs.get(attrName);

        // update the return string
        if (atr != null) {
            // Only a single value is returned for a multi-valued attribute. A non-String value,
            // such as binary data, fails the cast with a ClassCastException.
            value = (String) atr.get();
        }

        return value;
    }

    /**
     * Given entry attributes, populate a user object.
     * 
     * @param context
     * @param user the new user object.
     * @param userDN the user object's fully qualified distinguished name.
     * @param keys the keys on how to extract the attributes.
     * @throws NamingException
     */
    
    public LdapUserAttribs readUserAttributes(
            InitialDirContext context, SecurityUser user, String userDN, 
            LdapUserAttribKeys keys) throws NamingException { 
        Attributes attributes = context.getAttributes(userDN);

        // Listing every attribute is done only at trace level, to avoid the work otherwise.
        if (log.isTraceEnabled()) {
            NamingEnumeration<? extends Attribute> attrEnum = attributes
                    .getAll();
            while (attrEnum.hasMore()) {
                log.trace("Read attribute of " + userDN + ": " + attrEnum.next().toString());
            }
        }
        
        String name = null;
        // An empty key skips the lookup and leaves the value null.
        if (StringUtils.isNotEmpty((keys.getNameKey()))) {
            name = getAttribute(attributes, keys.getNameKey());
        }
        
        String email = null;
        if (StringUtils.isNotEmpty((keys.getEmailKey()))) {
            email = getAttribute(attributes, keys.getEmailKey());
        }
        
        String phone = null;
        if (StringUtils.isNotEmpty((keys.getPhoneKey()))) {
            phone = getAttribute(attributes, keys.getPhoneKey());
        }
        
        String imId = null;
        if (StringUtils.isNotEmpty((keys.getImKey()))) {
            imId = getAttribute(attributes, keys.getImKey());
        }
        
        // Unlike createUserAsNeeded, these setters always overwrite, so a missing attribute or key
        // clears the stored value.
        user.setEmail(email);
        user.setPhone(phone);
        user.setActualName(name);
        user.setImId(imId);
        
        LdapUserAttribs atribs = new LdapUserAttribs();
        atribs.setName(name);
        atribs.setEmail(email);
        atribs.setImId(imId);
        atribs.setPhone(phone);
        
        return atribs;
    }
    
    /**
     * Given entry attributes, populate a user object.
     *
     * @param context
     * @param user the new user object.
     * @param userDN the user object's fully qualified distinguished name.
     * @param nameAttrib the attribute key to read for a name.
     * @param emailAttrib the attribute key to read for an email address.
     * @param phoneAttrib the attribute key to read for a phone number.
     * @param imAttrib the attribute key to read for the IM ID.
     * @throws NamingException
     */
    @Deprecated
    public LdapUserAttribs readUserAttributes(
            InitialDirContext context, SecurityUser user, String userDN,
            String nameAttrib, String emailAttrib, String phoneAttrib, String imAttrib)
            throws NamingException {
        // This wraps the loose attribute names into keys and behaves the same as the keys version.
        LdapUserAttribKeys keys = new LdapUserAttribKeys();
        keys.setNameKey(nameAttrib);
        keys.setEmailKey(emailAttrib);
        keys.setPhoneKey(phoneAttrib);
        keys.setImKey(imAttrib);
        return readUserAttributes(context, user, userDN, keys);
    }

    /**
     * Retrieve the distinguished name (DN) for a user entry.
     * 
     * @param context initialized directory context.
     * @param result the search result for the user entry.
     * @param baseDN the base distinguished name (DN).
     * @return DN for a user.
     */
    public String getUserDNFromSearchResult(
        InitialDirContext context, SearchResult result, String baseDN)
        throws NamingException {

        NameParser parser = context.getNameParser("");
        Name contextName = parser.parse(context.getNameInNamespace());
        Name baseName = parser.parse(baseDN);
        // The search result name is relative to baseDN and may come back in composite form, so
        // only its first component is parsed. For example, context "dc=example,dc=com", base
        // "ou=people" and entry "cn=jo" give "cn=jo,ou=people,dc=example,dc=com".
        Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
        // addAll appends the base to contextName itself and returns it, so contextName is changed
        // here.
        Name name = contextName.addAll(baseName);
        name = name.addAll(entryName);
        return name.toString();
    }

    public void closeContext(InitialDirContext context) {
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
                log.error("Error closing JNDI initial directory context", e);
            }
        }
    }

    public void closeNamingEnumeration(NamingEnumeration<?> enumeration) {
        if (enumeration != null) {
            try {
                enumeration.close();
            }
            catch (NamingException e) {
                log.error("Error closing JNDI naming enumeration", e);
            }
        }
    }

    public void closeSearchResult(SearchResult result) {
        if (result != null) {
            Object o = result.getObject();
            // Only a result whose bound object is a Context has anything to close.
            if (o instanceof Context) {
                try {
                    ((Context) o).close();
                }
                catch (NamingException e) {
                    log.error("Error closing JNDI search result context", e);
                }
            }
        }
    }

    public String findUserDN(InitialDirContext searchCtx, LdapConnectionProperties ldap, String userName) 
            throws LdapLoginException, NamingException {
        // The DN starts empty so that the loop below keeps taking results until one yields a
        // non-empty DN. If none does, "" is returned.
        String userDN = "";

        if (!StringUtils.isEmpty(ldap.getUserPattern())) {
            MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
            // The user name goes into the pattern unescaped. For example, "uid={0},ou=people" with
            // "jo" gives "uid=jo,ou=people". Single quotes in the pattern are MessageFormat
            // quoting, not literal text.
            userDN = dnFormat.format(new String[] { userName });

            if (log.isDebugEnabled()) {
                log.debug("User DN: " + userDN);
            }
        }
        else {
            // find the user to get the user dn
            String baseDN = ldap.getUserBase();
            String searchPattern = ldap.getUserSearch();

            MessageFormat searchFormat = new MessageFormat(searchPattern);
            // Only the filter path escapes the name. For example, "(uid={0})" with "a*b" gives
            // "(uid=a\2ab)", so the asterisk cannot act as a wildcard.
            String search = searchFormat.format(new String[] { escapeFilterValue(userName) });

            boolean searchSubtree = ldap.isUserSearchSubtree();

            // perform search
            NamingEnumeration<SearchResult> results = search(
                    searchCtx, baseDN, search, null, searchSubtree);

            try {
                // verify we have a user record
                if (results.hasMore()) {
                    // use the first result that yields a DN
                    while (StringUtils.isEmpty(userDN) && results.hasMore()) {
                        SearchResult result = results.next();
                        try {
                            userDN = getUserDNFromSearchResult(searchCtx, result, baseDN);

                            if (log.isDebugEnabled()) {
                                log.debug("Result DN: " + userDN);
                            }
                        }
                        finally {
                            // Each result's bound object is closed even when building its DN
                            // throws.
                            closeSearchResult(result);
                        }
                    }
                }
                else {
                    // An empty search is a login failure. The finally block below still closes the
                    // enumeration.
                    throw new LdapLoginException("User: " + userName
                            + " not found in the search: " + baseDN);
                }
            }
            finally {
                closeNamingEnumeration(results);
            }
        }

        return userDN;
    }

    /**
     * Escapes the characters that have special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // A null name stays null, and MessageFormat then writes it as the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each special filter character becomes a backslash and two hex digits, as in RFC
            // 4515. For example, "a(b)" becomes "a\28b\29". All other characters pass through
            // unchanged.
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
