/*
 * Has the login module's callback handler fill an HttpHeaderCallback for the configured groups
 * header. It then reads that callback back, splits the value into group names and resolves them
 * through GroupNameResolver.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.authorization.GroupNameResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Groups named by the front server in an HTTP header (realm property "groups-header"), as a
 * list separated by commas or semicolons. Without that property the user's groups are left as
 * they are.
 */
public class SingleSignOnAuthorizationModule implements AuthorizationModule {

    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // If the property is unset, the callback carries a null header name; getUserGroups returns
        // null in that case anyway.
        return new Callback[] {new HttpHeaderCallback(realm.getProperty("groups-header"))};
    }

    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context, Callback[] callbacks) {
        String headerName = realm.getProperty("groups-header");
        if (headerName == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                // Callbacks are matched by header name. When the header is absent, the list stays
                // empty and the user is taken out of all the realm's groups.
                if (callback instanceof HttpHeaderCallback
                        && headerName.equals(((HttpHeaderCallback) callback).getHeaderName())
                        && ((HttpHeaderCallback) callback).getHeaderValue() != null) {
                    // For example, "admins; dev,,ops" splits into "admins", " dev", "" and "ops".
                    // After trimming and dropping blanks, that leaves admins, dev and ops.
                    for (String name : ((HttpHeaderCallback) callback).getHeaderValue()
                            .split("[,;]")) {
                        if (name.trim().length() > 0) {
                            names.add(name.trim());
                        }
                    }
                }
            }
        }
        return new GroupNameResolver().resolve(realm, names);
    }
}
