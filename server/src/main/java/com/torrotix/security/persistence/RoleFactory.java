package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for roles.
 */
public interface RoleFactory {

    public List<Role> getAllRoles();

    /**
     * Roles the user has on the team, directly or through a group.
     */
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user);

    public List<Role> getAllRolesWithAction(Action action);

    public Role getRoleById(String id);

    public Role getRoleByName(String name);
}
