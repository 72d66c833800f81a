package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for users. Lookups leave out ghosted (deleted) users.
 */
public interface UserFactory {

    /**
     * @param password the clear password, stored hashed; null for realms that check passwords
     * elsewhere
     */
    public SecurityUser createUser(AuthenticationRealm realm, String name, String password)
            throws AirSecurityException;

    public SecurityUser getUserById(String id);

    public SecurityUser getUserByName(AuthenticationRealm realm, String name);

    public boolean userExists(AuthenticationRealm realm, String name, boolean caseSensitive);

    public List<SecurityUser> getAllUsers();

    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm realm);

    /**
     * Users with the role on any team, directly or through a group.
     */
    public List<SecurityUser> getAllUsersInRole(Role role);

    /**
     * Users with the role, directly or through a group, on a team the resource is placed in.
     */
    public List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource);

    /**
     * Same as getUsersInRoleForResource.
     */
    public List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource);

    /**
     * Users with any role on the team, directly or through a group.
     */
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team);

    /**
     * Users given the role on the team directly.
     */
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team);

    /**
     * True if the user has the action on the resource through a role on a team the resource is
     * placed in, with a matching resource role.
     */
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource)
            throws SecurityException;

    public void removeUserFromAllGroups(SecurityUser user);

    public void removeUserFromAllTeams(SecurityUser user);

    public void setUserPassword(SecurityUser user, String password) throws AirSecurityException;
}
