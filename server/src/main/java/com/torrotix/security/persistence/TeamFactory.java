package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.List;

/**
 * Persistence operations for teams and the users, groups and resource roles assigned to them
 * within a team.
 */
public interface TeamFactory {


    /**
     * Puts the group on the team in the given role and returns the resulting link.
     */
    public GroupRoleForTeam addGroupToTeam(TeamSpace teamSpace,
            Group group, Role role) throws AirSecurityException;

    /**
     * Puts the user on the team in the given role and returns the resulting link.
     */
    public UserRoleForTeam addUserToTeam(TeamSpace teamSpace,
            SecurityUser user, Role role) throws AirSecurityException;

    public TeamSpace createTeam(String name) throws AirSecurityException;

    public void deleteTeam(TeamSpace team) throws AirSecurityException;

    public List<TeamSpace> getAllTeams();
    
    /**
     * Get all teams the specified group is in.
     * 
     * @param group the {@link Group}.
     * 
     * @return {@link List} of teams containing the specified group.
     */
    public List<TeamSpace> getAllTeamsForGroup(Group group);

    public List<TeamSpace> getAllTeamsForUser(SecurityUser user);

    public List<TeamSpace> getAllTeamsUsingRole(Role role);

    public List<TeamSpace> getAllTeamsWhereUserHasAction(
            SecurityUser user, Action action);

    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource);

    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role);

    /**
     * @return the roles given to users on the team (not through a group)
     */
    public List<UserRoleForTeam> getUserRolesForTeam(TeamSpace team);

    /**
     * @return the roles given to groups on the team
     */
    public List<GroupRoleForTeam> getGroupRolesForTeam(TeamSpace team);

    public TeamSpace getTeamById(String id);

    public TeamSpace getTeamByName(String name);

    public boolean teamExists(String name);

    /**
     * Reports through its boolean result, whereas removeGroupFromRole returns nothing.
     */
    public boolean removeUserFromRole(TeamSpace teamSpace, SecurityUser user,
            Role role);

    /**
     * True if group is in the role specified for the given team, false otherwise.
     * 
     * @param group the {@link Group}.
     * @param role the {@link Role}.
     * @param team the {@link TeamSpace}.
     * 
     * @return whether the group has the role on the team.
     */
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace team);

    public void removeGroupFromRole(TeamSpace teamSpace, Group group, Role role);

    public void removeResourceFromTeam(TeamSpace teamSpace,
            SecurityResourceRole role, SecurityResource resource);

    /**
     * Binds a resource to the team under the given resource role. The inverse is
     * removeResourceFromTeam.
     */
    public ResourceForTeam addResourceRoleForResourceToTeam(
            SecurityResourceRole resourceRole, SecurityResource resource,
            TeamSpace team) throws AirSecurityException;

    /**
     * Membership test for a user on a team, independent of role.
     */
    public boolean isUserOnTeam(SecurityUser user, TeamSpace team);
}
