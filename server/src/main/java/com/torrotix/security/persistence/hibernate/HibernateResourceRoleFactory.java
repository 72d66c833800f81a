/*
 * Manages resource roles through the Hibernate session. A role with ghostedDate 0 is live, and
 * deleting a role only stamps the current time into ghostedDate. Creation and deletion require
 * that the current user can manage security, and both write an audit entry whether they fail or
 * succeed. Most query methods come in pairs whose short form delegates with excludeGhosted false,
 * so ghosted roles are included by default. The deprecated name-only lookup and resourceRoleExists
 * default to true instead. The action lookup joins role actions with the current user's team role
 * grants, both direct grants and grants through groups.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateResourceRoleFactory extends HibernateBaseFactory implements ResourceRoleFactory {

    @Override
    public SecurityResourceRole createResourceRole(SecurityResourceType resourceType, String name) throws AirSecurityException {
        // A permission failure is audited with a null id, because nothing has been saved yet, and
        // the exception is then rethrown.
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityResourceRole.class, name, null);
            throw e;
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }

        // Uniqueness is checked by name alone across every resource type, ignoring ghosted roles.
        // As a result, two resource types cannot hold live roles with the same name.
        if (resourceRoleExists(name)) {
            throw new AirSecurityException("ResourceType '%s' already exists", name);
        }
        SecurityResourceRole resourceRole = new SecurityResourceRole(resourceType, name);
        // Saved before the success audit entry so that getId() is whatever the session assigned.
        getSession().save(resourceRole);
        
        
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityResourceRole.class, name, resourceRole.getId());
        return resourceRole;
    }

    @Override
    public void deleteResourceRole(SecurityResourceRole resourceRole) throws AirSecurityException {
        try {
            // When permission is refused, the audit entry records the role's name and id before
            // the exception is rethrown.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
            throw e;
        }
        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole was null");
        }
        // The soft delete only changes the object. No query or save is issued here, so the change
        // depends on the session flushing the modified entity.
        resourceRole.setGhostedDate(new Date().getTime());
        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
        
    }

    @Override
    public List<SecurityResourceRole> getAllResourceRoles() {
        return getAllResourceRoles(false);
    }
    
    
    @Override
    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted) {
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        // DISTINCT_ROOT_ENTITY collapses repeated root rows. Sorting happens afterwards in memory
        // with NamedComparator rather than in the query.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));    
        }
        @SuppressWarnings("unchecked")
        List<SecurityResourceRole> results = criteria.list();

        // Sorts the list returned by criteria.list() in place.
        Collections.sort(results, new NamedComparator());
        return results;
    }

    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType) {
        return getAllResourceRolesForResourceType(resourceType, false);
    }
    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType,
                                                                   boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));    
        }
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // Restricts to roles of the given type, applied together with the optional ghostedDate
        // filter.
        criteria.add(Restrictions.eq("resourceType", resourceType));
        @SuppressWarnings("unchecked")
        List<SecurityResourceRole> results = criteria.list();
        
        Collections.sort(results, new NamedComparator());
        return results;
    }

    @Override
    public SecurityResourceRole getResourceRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("Id is required.");
        }
        return (SecurityResourceRole) getSession().get(SecurityResourceRole.class, id);
    }
    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name) {
        return getResourceRoleByName(resourceType, name, false);
    }
    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, 
                                                String name, boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("Resource type is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        // Unlike the uniqueness check in createResourceRole, this lookup narrows by type as well
        // as by name. With excludeGhosted false and no ordering, a ghosted row and a live row with
        // the same name can both match, and whichever the database returns first is used.
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("resourceType", resourceType));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));    
        }
        criteria.setMaxResults(1);

        return (SecurityResourceRole) criteria.uniqueResult();
    }

    @Deprecated
    @Override
    public SecurityResourceRole getResourceRoleByName(String name) {
        return getResourceRoleByName(name, true);
    }
    
    @Deprecated
    @Override
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        // Matches by name across all resource types, so with no ordering the single returned row
        // may belong to any type.
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));    
        }
        criteria.setMaxResults(1);

        return (SecurityResourceRole) criteria.uniqueResult();
    }

    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team) {
        return getResourceRolesForTeam(team, false);
    }

    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team, boolean excludeGhosted) {
        if (team == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        List<SecurityResourceRole> result = null;
        // Queries ResourceForTeam link rows and projects their resourceRole. The optional
        // ghostedDate filter applies to the link row, not to the role. With no distinct
        // projection, a role linked to the team twice appears twice.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.property("resourceRole"));
        criteria.add(Restrictions.eq("teamSpace", team));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));    
        }

        @SuppressWarnings("unchecked")
        List<SecurityResourceRole> roleList = criteria.list();
        result = roleList;
        

        
        // Sorts the projected list in place by NamedComparator.
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    public boolean resourceRoleExists(String name) {
        
        return resourceRoleExists(name, true);
        
    }
    @Override
    public boolean resourceRoleExists(String name, boolean excludeGhosted) {
        boolean result = false;
        
        // Delegates to the deprecated name-only lookup, so a role of any resource type with this
        // name counts.
        SecurityResourceRole resourceRole = getResourceRoleByName(name, excludeGhosted);
        if(resourceRole != null) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Returns all of the resource roles where the current user has the specified action.
     * @param action Action
     * @return Set of resource roles
     */
    @Override
    public Set<SecurityResourceRole> getSecurityResourceRolesWhereUserHasAction(Action action) {
        // The current user comes from the configured user lookup and is bound into both queries.
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();

        // Group path: selects role actions for the given action whose role equals the role of a
        // team grant held by a group that contains the user. The left outer join keeps actions
        // with no resource role, and "role is null" lets them through, so the result can contain
        // null.
        Query groupQuery = getSession().createQuery(
                "select role from RoleAction ra, GroupRoleForTeam grft  "
                + "join grft.group g  "
                + "left outer join ra.resourceRole role "
                + "where grft.role = ra.role and ra.action = :action and "
                + "(role is null or role.ghostedDate = :zero) and "
                + ":user in elements(g.users)");
        groupQuery.setParameter("user", user);
        groupQuery.setParameter("action", action);
        groupQuery.setParameter("zero", 0L);

        // Direct path: the same join against role grants held by the user personally rather than
        // through a group.
        Query userQuery = getSession().createQuery(
                "select role from RoleAction ra, UserRoleForTeam urft  "
                + "left outer join ra.resourceRole role "
                + "where urft.role = ra.role and ra.action = :action and "
                + "(role is null or role.ghostedDate = :zero) and "
                + "urft.user = :user");
        userQuery.setParameter("user", user);
        userQuery.setParameter("action", action);
        userQuery.setParameter("zero", 0L);

        // Merges both paths into a HashSet, so a role found through a group and directly appears
        // once, and any null entries collapse to a single null.
        Set<SecurityResourceRole> resourceRoles = new HashSet<SecurityResourceRole>();
        resourceRoles.addAll(groupQuery.list());
        resourceRoles.addAll(userQuery.list());
        return resourceRoles;
    }
}
