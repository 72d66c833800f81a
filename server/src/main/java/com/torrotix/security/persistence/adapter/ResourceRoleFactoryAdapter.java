/*
 * Implements every ResourceRoleFactory method with a fixed result and no persistence. Object, list
 * and set lookups return null, existence checks return false, and delete does nothing. Because the
 * class is public and not final, a subclass can override only the methods it needs and inherit
 * these defaults for the rest. Code written against ResourceRoleFactory that may get this adapter
 * must handle null results.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.List;
import java.util.Set;

public class ResourceRoleFactoryAdapter implements ResourceRoleFactory {

    /**
     * Returns null instead of a new role and throws nothing, despite the declared exception.
     */
    @Override
    public SecurityResourceRole createResourceRole(SecurityResourceType resourceType,
            String name) throws AirSecurityException {
        return null;
    }


    /**
     * Leaves the role in place and throws nothing.
     */
    @Override
    public void deleteResourceRole(SecurityResourceRole resourceRole)
            throws AirSecurityException {
    }


    /**
     * Returns null, not an empty list, so a caller that iterates the result without a null check
     * fails.
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRoles() {
        return null;
    }


    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType) {
        return null;
    }


    @Override
    public SecurityResourceRole getResourceRoleById(String resourceRoleId) {
        return null;
    }


    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType,
            String name) {
        return null;
    }


    /**
     * The deprecated name-only lookup is kept here too, so the class still satisfies the whole
     * interface.
     */
    @Deprecated
    @Override
    public SecurityResourceRole getResourceRoleByName(String name) {
        return null;
    }


    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team) {
        return null;
    }


    /**
     * Both existence checks report false for any name, whatever the lookup methods would return.
     */
    @Override
    public boolean resourceRoleExists(String name) {
        return false;
    }


    @Override
    public SecurityResourceRole getResourceRoleByName(String name,
            boolean excludeGhosted) {
        return null;
    }


    @Override
    public boolean resourceRoleExists(String name, boolean excludeGhosted) {
        return false;
    }


    /**
     * The excludeGhosted flag has no effect here; both overloads return null.
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted) {
        return null;
    }


    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType, boolean excludeGhosted) {
        return null;
    }


    @Override
    public SecurityResourceRole getResourceRoleByName(
            SecurityResourceType resourceType, 
            String name, 
            boolean excludeGhosted) {
        return null;
    }

    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team,
            boolean excludeGhosted) {
        return null;
    }
    
    /**
     * Returns null rather than an empty set.
     */
    @Override
    public Set<SecurityResourceRole> 
    getSecurityResourceRolesWhereUserHasAction(Action action) {
        return null;
    }

}
