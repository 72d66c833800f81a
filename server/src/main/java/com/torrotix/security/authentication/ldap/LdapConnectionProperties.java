package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

/**
 * The directory settings of an LDAP authentication realm, read from its properties: how to
 * connect, and how to find a user's entry (a DN pattern, or a search under a base).
 */
public class LdapConnectionProperties {

    protected final AuthenticationRealm realm;

    public LdapConnectionProperties(AuthenticationRealm realm) {
        this.realm = realm;
    }

    public String getContextFactory() {
        return realm.getProperty("context-factory");
    }

    public String getUrl() {
        return realm.getProperty("url");
    }

    /**
     * @return the DN to bind as for searches, or null for an anonymous bind
     */
    public String getConnectionName() {
        return realm.getProperty("connection-name");
    }

    public String getConnectionPwd() {
        return realm.getProperty("connection-password");
    }

    /**
     * @return a MessageFormat pattern that gives a user's DN from the name, e.g.
     * "uid={0},ou=people,dc=example,dc=com", or null to search instead
     */
    public String getUserPattern() {
        return realm.getProperty("user-pattern");
    }

    public String getUserBase() {
        return realm.getProperty("user-base");
    }

    /**
     * @return a MessageFormat filter that finds a user by name, e.g. "(uid={0})"
     */
    public String getUserSearch() {
        return realm.getProperty("user-search");
    }

    public boolean isUserSearchSubtree() {
        return Boolean.parseBoolean(realm.getProperty("user-search-subtree"));
    }
}
