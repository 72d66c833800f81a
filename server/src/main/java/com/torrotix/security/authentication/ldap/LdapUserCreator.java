package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

/**
 * Imports users of an LDAP authentication realm from the directory before they log in: finds
 * their entries and creates them (with their name, email, IM id and groups) as a login would.
 */
public class LdapUserCreator {

    /**
     * Finds the attribute a user search filter compares with the name, e.g. "uid" in
     * "(uid={0})".
     */
    private static final Pattern NAME_ATTRIBUTE = Pattern.compile("([\\w.;-]+)=\\{0\\}");

    private final AuthenticationRealm realm;
    private final LdapAuthenticationProperties ldap;
    private final LdapUtil util = new LdapUtil();

    public LdapUserCreator(AuthenticationRealm realm) {
        this.realm = realm;
        this.ldap = new LdapAuthenticationProperties(realm);
    }

    /**
     * @return the DNs of the entries the search finds
     */
    public List<String> searchForUsers(String baseDN, String search, boolean searchSubtree)
            throws LoginException, NamingException {
        List<String> result = new ArrayList<String>();
        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        try {
            NamingEnumeration<SearchResult> results =
                    util.search(context, baseDN, search, null, searchSubtree);
            try {
                while (results.hasMore()) {
                    SearchResult entry = results.next();
                    try {
                        result.add(util.getUserDNFromSearchResult(context, entry, baseDN));
                    }
                    finally {
                        util.closeSearchResult(entry);
                    }
                }
            }
            finally {
                util.closeNamingEnumeration(results);
            }
        }
        finally {
            util.closeContext(context);
        }
        return result;
    }

    /**
     * Creates the user of that name from its directory entry, or updates it if it exists.
     */
    public SecurityUser createUser(String name, AuthenticationRealm userRealm)
            throws LoginException, NamingException {
        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        try {
            String userDN = util.findUserDN(context, ldap, name);
            return createUser(context, userRealm, name, userDN, context.getAttributes(userDN));
        }
        finally {
            util.closeContext(context);
        }
    }

    /**
     * Creates the users whose names match the pattern, which takes the place of the name in the
     * realm's user search and may hold wildcards, e.g. "j*".
     * @return the users found, created or already there
     */
    public List<SecurityUser> createUsers(String userPattern)
            throws LoginException, NamingException {
        List<SecurityUser> users = new ArrayList<SecurityUser>();
        String searchFilter = ldap.getUserSearch();
        Matcher matcher = NAME_ATTRIBUTE.matcher(StringUtils.defaultString(searchFilter));
        if (!matcher.find()) {
            throw new LdapLoginException("The user search of realm " + realm.getName()
                    + " does not compare an attribute with {0}: " + searchFilter);
        }
        String nameAttribute = matcher.group(1);
        String baseDN = ldap.getUserBase();
        String search = new MessageFormat(searchFilter).format(new String[] {userPattern});

        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        try {
            NamingEnumeration<SearchResult> results =
                    util.search(context, baseDN, search, null, ldap.isUserSearchSubtree());
            try {
                while (results.hasMore()) {
                    SearchResult entry = results.next();
                    try {
                        String name = util.getAttribute(entry.getAttributes(), nameAttribute);
                        if (name != null) {
                            String userDN = util.getUserDNFromSearchResult(context, entry, baseDN);
                            users.add(createUser(context, realm, name, userDN,
                                    entry.getAttributes()));
                        }
                    }
                    finally {
                        util.closeSearchResult(entry);
                    }
                }
            }
            finally {
                util.closeNamingEnumeration(results);
            }
        }
        finally {
            util.closeContext(context);
        }
        return users;
    }

    private SecurityUser createUser(InitialDirContext context, AuthenticationRealm userRealm,
            String name, String userDN, Attributes attributes)
            throws LoginException, NamingException {
        return util.createUserAsNeeded(userRealm, context, name, userDN,
                read(attributes, ldap.getNameAttribute()),
                read(attributes, ldap.getEmailAttribute()),
                read(attributes, ldap.getImAttribute()), null, ldap.isUserCaseSensitive());
    }

    private String read(Attributes attributes, String key) throws NamingException {
        return StringUtils.isEmpty(key) ? null : util.getAttribute(attributes, key);
    }
}
