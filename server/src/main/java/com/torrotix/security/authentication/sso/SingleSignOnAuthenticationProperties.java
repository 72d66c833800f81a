package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;

/**
 * The settings of a single sign-on authentication realm: the names of the HTTP headers in
 * which the front server passes the user name, and optionally the email and full name.
 */
public class SingleSignOnAuthenticationProperties {

    private final AuthenticationRealm realm;

    public SingleSignOnAuthenticationProperties(AuthenticationRealm realm) {
        this.realm = realm;
    }

    public String getUserHeaderName() {
        return realm.getProperty("user-header");
    }

    public String getEmailHeaderName() {
        return realm.getProperty("email-header");
    }

    public String getFullNameHeaderName() {
        return realm.getProperty("full-name-header");
    }
}
