package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * All settings of an LDAP authentication realm: the directory settings, the attributes that
 * hold a user's name, email and IM id, the user name filters and the import options.
 */
public class LdapAuthenticationProperties extends LdapConnectionProperties {

    public LdapAuthenticationProperties(AuthenticationRealm realm) {
        super(realm);
    }

    public LdapConnectionProperties getConnectionProps() {
        return this;
    }

    public String getNameAttribute() {
        return realm.getProperty("name-attribute");
    }

    public String getEmailAttribute() {
        return realm.getProperty("email-attribute");
    }

    public String getImAttribute() {
        return realm.getProperty("im-attribute");
    }

    /**
     * @return true if users must be imported before they can log in
     */
    public boolean isManualUserImport() {
        return Boolean.parseBoolean(realm.getProperty("manual-user-import"));
    }

    public boolean isUserCaseSensitive() {
        return Boolean.parseBoolean(realm.getProperty("user-search-case-sensitive"));
    }

    /**
     * The filters are regular expressions, one a line, matched against the whole name. A name
     * matching a blocked pattern is refused; with allowed patterns, it must match one of them.
     * @return true if the user name passes the filters
     */
    public boolean isAllowed(String userName) {
        if (matchesAny(realm.getProperty("blocked-user-patterns"), userName)) {
            return false;
        }
        String allowed = realm.getProperty("allowed-user-patterns");
        return StringUtils.isBlank(allowed) || matchesAny(allowed, userName);
    }

    private boolean matchesAny(String patterns, String userName) {
        if (patterns != null) {
            for (String pattern : patterns.split("\\r?\\n")) {
                if (pattern.trim().length() > 0 && Pattern.matches(pattern.trim(), userName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
