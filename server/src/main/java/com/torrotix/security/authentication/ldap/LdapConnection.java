package com.torrotix.security.authentication.ldap;

/**
 * What is needed to open a directory context: the JNDI context factory, the URL and, for a
 * bind as a user, the DN and password. Without a DN the bind is anonymous.
 */
public class LdapConnection {

    private final String contextFactory;
    private final String url;
    private final String userDN;
    private final String password;

    private LdapConnection(AuthenticationBuilder builder) {
        this.contextFactory = builder.contextFactory;
        this.url = builder.url;
        this.userDN = builder.userDN;
        this.password = builder.password;
    }

    public String getContextFactory() {
        return contextFactory;
    }

    public String getUrl() {
        return url;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return "simple" for a bind as a user, "none" for an anonymous one
     */
    public String getAuthType() {
        return (userDN != null && userDN.length() > 0) ? "simple" : "none";
    }

    /**
     * @return the JNDI referral mode: referrals are followed
     */
    public String getReferral() {
        return "follow";
    }

    /**
     * Builds a connection for a simple bind.
     */
    public static class AuthenticationBuilder {
        private String contextFactory;
        private String url;
        private String userDN;
        private String password;

        public AuthenticationBuilder contextFactory(String contextFactory) {
            this.contextFactory = contextFactory;
            return this;
        }

        public AuthenticationBuilder url(String url) {
            this.url = url;
            return this;
        }

        public AuthenticationBuilder userDN(String userDN) {
            this.userDN = userDN;
            return this;
        }

        public AuthenticationBuilder password(String password) {
            this.password = password;
            return this;
        }

        public LdapConnection create() {
            return new LdapConnection(this);
        }
    }
}
