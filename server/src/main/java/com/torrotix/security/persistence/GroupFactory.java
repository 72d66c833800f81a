/*
 * Creates, deletes and looks up groups. Every group belongs to one authorization realm.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for groups.
 */
public interface GroupFactory {

    public Group createGroup(AuthorizationRealm realm, String name) throws AirSecurityException;

    public void deleteGroup(Group group) throws AirSecurityException;

    public List<Group> getAllGroups();

    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm realm);

    public Group getGroupById(String id);

    /**
     * Scoped by realm, so the same name can exist in several realms. GroupNameResolver treats a
     * null result as "no such group" and skips that name.
     */
    public Group getGroupByName(AuthorizationRealm realm, String name);

    /**
     * Lists the groups the user belongs to.
     */
    public List<Group> getGroupsForUser(SecurityUser user);

    /**
     * Groups that have some role on the team.
     */
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace team);
}
