/*
 * Checks the name and password of a login against the stored hash of the user with that name in
 * one realm. It follows the JAAS order: initialize stores the subject, the handler and the realm
 * taken from the "AuthenticationRealm" option; login asks the handler for the credentials and
 * checks them; commit or abort then runs, and logout undoes commit. The user field carries state
 * from login to commit and logout, and is set only when the password matched.
 */
package com.torrotix.security.authentication.internal;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login module for the users kept here: the password is checked against the stored hash
 * of the realm's user of that name.
 */
public class InternalLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private AuthenticationRealm realm;
    private SecurityUser user;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // Without this option the realm is null, and the lookup in login gets a null realm.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
    }

    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }
        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        try {
            callbackHandler.handle(new Callback[] {nameCallback, passwordCallback});
        }
        catch (IOException e) {
            throw new LoginException(e.toString());
        }
        catch (UnsupportedCallbackException e) {
            throw new LoginException("Callback " + e.getCallback() + " not available");
        }
        // PasswordCallback.getPassword returns a copy, so clearing the callback on the next line
        // does not wipe the local array.
        String name = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        passwordCallback.clearPassword();
        // Returning false makes this module not count toward the login, so a login without a name
        // leaves the result to the other modules.
        if (name == null) {
            // no user name given: this module is ignored
            return false;
        }
        SecurityUser found = SecurityConfiguration.getUserFactory().getUserByName(realm, name);
        // An unknown user, a missing password and a wrong password all throw the same message, so
        // the caller cannot tell which one happened.
        if (found == null || password == null || !found.checkPassword(new String(password))) {
            throw new FailedLoginException("Invalid user name or password");
        }
        user = found;
        return true;
    }

    @Override
    public boolean commit() {
        // A login that failed or was ignored leaves user null, so nothing is added to the subject.
        if (user == null) {
            return false;
        }
        // The last login time is set only on commit, after the whole login has succeeded, not in
        // login.
        user.setLastLoginDate(System.currentTimeMillis());
        subject.getPrincipals().add(user);
        return true;
    }

    @Override
    public boolean abort() {
        // Captured before logout, which clears user; otherwise abort could never report that this
        // module's own login had succeeded.
        boolean succeeded = (user != null);
        logout();
        return succeeded;
    }

    @Override
    public boolean logout() {
        if (user != null) {
            subject.getPrincipals().remove(user);
            user = null;
        }
        // Returns true even when nothing was committed, so logging out is never refused.
        return true;
    }
}
