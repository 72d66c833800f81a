/*
 * Holds the client's credentials in one of two forms, chosen by the factory used: a token alone,
 * or a username and password, with the other form's fields left null.
 */
package com.torrotix.ubuild.codestation.client;

/**
 * How the client proves who it is to the server: an authentication token, or a user name and
 * password.
 */
public class AuthenticationCredentials {
    private final String authToken;
    private final String username;
    private final String password;

    /**
     * Private, so instances come only from the two factories below.
     */
    private AuthenticationCredentials(String authToken, String username, String password) {
        this.authToken = authToken;
        this.username = username;
        this.password = password;
    }

    /**
     * The token is stored as given, with no check for null or empty.
     */
    public static AuthenticationCredentials createAuthTokenCredentials(String authToken) {
        return new AuthenticationCredentials(authToken, null, null);
    }

    public static AuthenticationCredentials createUsernamePasswordCredentials(String username,
            String password) {
        return new AuthenticationCredentials(null, username, password);
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
