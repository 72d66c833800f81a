/*
 * Collects a logged-in user's external group names from the directory connection the login module
 * left in the context map, then maps them to the realm's groups through GroupNameResolver. When
 * both "group-attribute" and "group-search" are set, only the attribute is used. Any directory
 * error becomes an LdapLoginException with the cause attached. The module never closes the context
 * it is handed; it closes only the enumerations and results it opens itself.
 */
package com.torrotix.security.authorization.ldap;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapLoginException;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.authorization.GroupNameResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

/**
 * Groups read from the directory the user logged in through. Either the user entry's attribute
 * "group-attribute" (e.g. memberOf) lists the group DNs, or a search under "group-base" with the
 * filter "group-search" finds the group entries ({0} is the user DN, {1} the user name). A
 * group's name is its attribute "group-name", or else the value of the first part of its DN.
 */
public class LdapAuthorizationModule implements AuthorizationModule {

    private final LdapUtil util = new LdapUtil();

    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // Everything this module needs comes from the context map, so it asks the callback handler
        // for nothing.
        return null;
    }

    /**
     * @return null, leaving the groups unchanged, when the login gave no directory context
     */
    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context, Callback[] callbacks) throws LoginException {
        // A value of any other type under these keys makes the cast throw ClassCastException.
        InitialDirContext directory = (InitialDirContext) context.get("LDAPInitialDirectoryContext");
        String userDN = (String) context.get("UserDN");
        // Null is returned rather than an empty array because an empty array would take the user
        // out of all the realm's groups.
        if (directory == null || userDN == null) {
            return null;
        }
        // Read once here and used for every group; when it is empty, each name comes from the
        // group's DN.
        String groupNameAttribute = realm.getProperty("group-name");
        List<String> names = new ArrayList<String>();
        try {
            String groupAttribute = realm.getProperty("group-attribute");
            if (StringUtils.isNotEmpty(groupAttribute)) {
                // Only the one attribute is requested. The result is null when the entry lacks it,
                // for example when the user belongs to no group.
                Attribute groupDNs = directory.getAttributes(userDN, new String[] {groupAttribute})
                        .get(groupAttribute);
                if (groupDNs != null) {
                    NamingEnumeration<?> values = groupDNs.getAll();
                    try {
                        while (values.hasMore()) {
                            // Each value is taken as a group DN through toString.
                            addName(names, directory, values.next().toString(),
                                    groupNameAttribute);
                        }
                    }
                    finally {
                        util.closeNamingEnumeration(values);
                    }
                }
            }
            else if (StringUtils.isNotEmpty(realm.getProperty("group-search"))) {
                String baseDN = realm.getProperty("group-base");
                // Both arguments are escaped so that characters in them can't change the filter.
                // For example, the DN "cn=Smith (IT),dc=ex" with the filter "(member={0})" gives
                // "(member=cn=Smith \28IT\29,dc=ex)". A missing UserName passes through escape as
                // null, and MessageFormat writes "null" in its place.
                String search = new MessageFormat(realm.getProperty("group-search")).format(
                        new String[] {escape(userDN), escape((String) context.get("UserName"))});
                // Boolean.parseBoolean gives true only for "true" in any case, so every other
                // value passes false.
                NamingEnumeration<SearchResult> results = util.search(directory, baseDN, search,
                        null, Boolean.parseBoolean(realm.getProperty("group-search-subtree")));
                try {
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        try {
                            // Takes the full DN of the group entry, from which addName derives the
                            // name.
                            addName(names, directory,
                                    util.getUserDNFromSearchResult(directory, result, baseDN),
                                    groupNameAttribute);
                        }
                        finally {
                            util.closeSearchResult(result);
                        }
                    }
                }
                finally {
                    util.closeNamingEnumeration(results);
                }
            }
        }
        catch (NamingException e) {
            // The NamingException stays attached as the cause, and the failure surfaces as the
            // LoginException type the interface declares.
            throw new LdapLoginException("Error reading the LDAP groups of " + userDN + ": "
                    + e.getMessage(), e);
        }
        // Names that match no group of the realm are dropped. If no names were found, the empty
        // result takes the user out of every group in the realm.
        return new GroupNameResolver().resolve(realm, names);
    }

    private void addName(List<String> names, InitialDirContext directory, String groupDN,
            String groupNameAttribute) throws NamingException {
        String name;
        if (StringUtils.isNotEmpty(groupNameAttribute)) {
            // Costs one more directory read for each group.
            name = util.getAttribute(directory.getAttributes(groupDN,
                    new String[] {groupNameAttribute}), groupNameAttribute);
        }
        else {
            // A malformed DN throws InvalidNameException, which getUserGroups catches as a
            // NamingException. LdapName orders RDNs from right to left, so index size()-1 is the
            // leftmost one: "cn=Admins,ou=groups,dc=ex" has size 3, getRdn(2) is cn=Admins, and
            // the name is "Admins".
            LdapName ldapName = new LdapName(groupDN);
            name = ldapName.isEmpty() ? null
                    : ldapName.getRdn(ldapName.size() - 1).getValue().toString();
        }
        // A group without a name adds nothing to the list.
        if (name != null) {
            names.add(name);
        }
    }

    /**
     * Escapes the characters that have a special meaning in a search filter (RFC 4515).
     */
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so that the backslashes added by the later replacements
        // are not escaped again. For example, "a*b" becomes "a\2ab".
        return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28")
                .replace(")", "\\29").replace("\0", "\\00");
    }
}
