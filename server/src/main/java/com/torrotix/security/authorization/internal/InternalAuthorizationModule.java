package com.torrotix.security.authorization.internal;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Groups kept here and managed by hand: the user's groups are the ones stored, so a login
 * changes none of them.
 */
public class InternalAuthorizationModule implements AuthorizationModule {

    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        return null;
    }

    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context, Callback[] callbacks) {
        List<Group> groups = new ArrayList<Group>();
        for (Group group : user.getGroups()) {
            if (realm.equals(group.getAuthorizationRealm())) {
                groups.add(group);
            }
        }
        return groups.toArray(new Group[groups.size()]);
    }
}
