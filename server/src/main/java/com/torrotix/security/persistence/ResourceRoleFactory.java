/*
 * Declares the persistence operations for resource roles: creating and deleting them, and looking
 * them up in full or by id, name, resource type or team. Most lookups have a second overload with
 * an excludeGhosted flag. Creation and deletion are the only methods that declare
 * AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Set;

public interface ResourceRoleFactory {

    public SecurityResourceRole createResourceRole(SecurityResourceType 
            resourceType, String name) throws AirSecurityException;

    public void deleteResourceRole(SecurityResourceRole resourceRole) 
            throws AirSecurityException;

    /**
     * The overload without the flag leaves the treatment of ghosted roles to the implementation.
     */
    public List<SecurityResourceRole> getAllResourceRoles();

    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted);

    public List<SecurityResourceRole> getAllResourceRolesForResourceType
            (SecurityResourceType resourceType);

    public List<SecurityResourceRole> getAllResourceRolesForResourceType
            (SecurityResourceType resourceType, boolean excludeGhosted);

    /**
     * Lookups by id and name return a single role; the list lookups cover every matching role.
     */
    public SecurityResourceRole getResourceRoleById(String resourceRoleId);

    public SecurityResourceRole getResourceRoleByName(
            SecurityResourceType resourceType, String name);
    
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, 
                                                      String name, 
                                                      boolean excludeGhosted);

    /**
     * This overload matches by name alone, without the resource type that the other name lookups
     * take.
     */
    @Deprecated
    public SecurityResourceRole getResourceRoleByName(String name);

    @Deprecated
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted);
    
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team);

    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team, boolean excludeGhosted);

    public boolean resourceRoleExists(String name);

    public boolean resourceRoleExists(String name, boolean excludeGhosted);
    
    /**
     * Takes only the action; no user is passed, so which user is checked is up to the
     * implementation.
     */
    public Set<SecurityResourceRole> getSecurityResourceRolesWhereUserHasAction(Action action);

}
