/*
 * Implements every TeamFactory method with a fixed result and no persistence. Methods that create,
 * add or look up teams, roles and resources return null, and the remove and delete methods do
 * nothing. The boolean checks return false, except removeUserFromRole, which returns true. Because
 * the class is public and not final, a subclass can override only the methods it uses and keep
 * these defaults for the others. Callers that may receive this adapter must handle null lists and
 * objects, since none of the list methods return an empty list.
 */
package com.torrotix.security.persistence.adapter;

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
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

public class TeamFactoryAdapter implements TeamFactory {

    /**
     * Returns null instead of a link between the group and the team, and throws nothing.
     */
    @Override
    public GroupRoleForTeam addGroupToTeam(TeamSpace teamSpace, Group group,
                                            Role role)
            throws AirSecurityException {
        return null;
    }


    /**
     * Returns null and stores no link between the user and the team.
     */
    @Override
    public UserRoleForTeam addUserToTeam(TeamSpace teamSpace, SecurityUser user,
                                        Role role)
            throws AirSecurityException {
        return null;
    }


    /**
     * Returns null even for a new name; teamExists below still reports false.
     */
    @Override
    public TeamSpace createTeam(String name) throws AirSecurityException {
        return null;
    }


    /**
     * Leaves the team in place and throws nothing.
     */
    @Override
    public void deleteTeam(TeamSpace team) throws AirSecurityException {
    }


    /**
     * This and every other team-list lookup below return null, not an empty list.
     */
    @Override
    public List<TeamSpace> getAllTeams() {
        return null;
    }
    
    @Override
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        return null;
    }


    @Override
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return null;
    }


    @Override
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        return null;
    }


    @Override
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user,
                                                        Action action) {
        return null;
    }


    @Override
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        return null;
    }


    @Override
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user,
                                                    Role role) {
        return null;
    }


    /**
     * Both role lists for a team, for direct users and for groups, are null here.
     */
    @Override
    public List<UserRoleForTeam> getUserRolesForTeam(TeamSpace team) {
        return null;
    }


    @Override
    public List<GroupRoleForTeam> getGroupRolesForTeam(TeamSpace team) {
        return null;
    }


    /**
     * Lookups by id and by name both return null for any input.
     */
    @Override
    public TeamSpace getTeamById(String id) {
        return null;
    }


    @Override
    public TeamSpace getTeamByName(String name) {
        return null;
    }


    /**
     * Reports false for every name.
     */
    @Override
    public boolean teamExists(String name) {
        return false;
    }


    /**
     * The only boolean method here that returns true, so callers read every removal as done even
     * though nothing changes.
     */
    @Override
    public boolean removeUserFromRole(TeamSpace teamSpace, SecurityUser user,
                                        Role role) {
        return true;
    }

    /**
     * Reports false for any group, role and team.
     */
    @Override
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace team) {
        return false;
    }

    /**
     * Does nothing, so the group keeps any role it had.
     */
    @Override
    public void removeGroupFromRole(TeamSpace teamSpace, Group group, Role role) {
    }


    /**
     * Does nothing and returns nothing.
     */
    @Override
    public void removeResourceFromTeam(TeamSpace teamSpace,
                                        SecurityResourceRole role,
                                        SecurityResource resource) {
    }


    /**
     * Returns null instead of the team's resource entry, and throws nothing.
     */
    @Override
    public ResourceForTeam addResourceRoleForResourceToTeam(
                                        SecurityResourceRole resourceRole,
                                        SecurityResource resource,
                                        TeamSpace team)
            throws AirSecurityException {
        return null;
    }


    /**
     * Reports every user as off every team.
     */
    @Override
    public boolean isUserOnTeam(SecurityUser user, TeamSpace team) {
        return false;
    }

}
