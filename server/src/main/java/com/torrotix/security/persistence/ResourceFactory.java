package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for resources.
 */
public interface ResourceFactory {

    public SecurityResource createResource(SecurityResourceType resourceType, String name)
            throws SecurityException;

    /**
     * Deletes the resource with its team mappings.
     */
    public void deleteResource(SecurityResource resource) throws AirSecurityException;

    public SecurityResource getResourceById(String id);

    public List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType type);

    /**
     * @return the enabled resources of the type, sorted by name
     */
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType type);

    /**
     * @param likeName an SQL LIKE pattern of the name
     * @return the enabled resources of the type whose name matches, sorted by name
     */
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType type,
            String likeName);

    /**
     * @return the live mappings of the team's enabled resources of the type
     */
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace team,
            SecurityResourceType type);

    /**
     * @return the live mappings of resources to the team
     */
    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team);

    /**
     * @return the live mappings of the resource to teams
     */
    public List<ResourceForTeam> getTeamMappingsForResource(SecurityResource resource);

    /**
     * Enabled resources of the type on which the user has the action (see
     * UserFactory.checkUserAccess).
     */
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(
            SecurityUser user, Action action, SecurityResourceType resourceType);
}
