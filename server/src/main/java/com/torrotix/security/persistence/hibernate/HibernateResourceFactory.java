/*
 * Stores security resources and their team placements (ResourceForTeam) in the current Hibernate
 * session. A resource counts as active when it is enabled, and a placement counts only while its
 * ghostedDate is 0. Private criteria builders apply these two rules, so the public lookups share
 * them. Finding the resources a user may act on joins the placements, the user's team roles
 * (direct or through a group) and the actions of those roles. Users with all permissions skip
 * these joins.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

/**
 * Hibernate-backed store for resources.
 */
@SuppressWarnings("unchecked")
public class HibernateResourceFactory extends HibernateBaseFactory implements ResourceFactory {

    @Override
    public SecurityResource createResource(SecurityResourceType resourceType, String name) {
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        SecurityResource resource = new SecurityResource(resourceType, name);
        getSession().save(resource);
        return resource;
    }

    @Override
    public void deleteResource(SecurityResource resource) {
        // Every team placement of the resource, ghosted or not, is deleted before the resource
        // itself, so none refers to a removed row.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));
        for (ResourceForTeam mapping : (List<ResourceForTeam>) criteria.list()) {
            getSession().delete(mapping);
        }
        getSession().delete(resource);
    }

    @Override
    public SecurityResource getResourceById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (SecurityResource) getSession().get(SecurityResource.class, id);
    }

    @Override
    public List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType type) {
        List<SecurityResource> result = getSession().createCriteria(SecurityResource.class)
                .add(Restrictions.eq("resourceType", type)).list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType type) {
        List<SecurityResource> result = activeResources(type).list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType type,
            String likeName) {
        // likeName goes to SQL LIKE as given, so the caller supplies any % or _ wildcards; without
        // them, only the exact name matches.
        List<SecurityResource> result = activeResources(type)
                .add(Restrictions.like("name", likeName)).list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * Builds the criteria for enabled resources of one type, shared by the two active-resource
     * lookups; callers may add further restrictions before listing.
     */
    private Criteria activeResources(SecurityResourceType type) {
        return getSession().createCriteria(SecurityResource.class)
                .add(Restrictions.eq("resourceType", type))
                .add(Restrictions.eq("enabled", Boolean.TRUE));
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace team,
            SecurityResourceType type) {
        // The alias r joins each placement to its resource so that the resource's type and enabled
        // flag can be filtered on; these placements come back unsorted.
        return liveMappings().add(Restrictions.eq("teamSpace", team))
                .createAlias("resource", "r")
                .add(Restrictions.eq("r.resourceType", type))
                .add(Restrictions.eq("r.enabled", Boolean.TRUE)).list();
    }

    @Override
    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team) {
        return liveMappings().add(Restrictions.eq("teamSpace", team)).list();
    }

    @Override
    public List<ResourceForTeam> getTeamMappingsForResource(SecurityResource resource) {
        return liveMappings().add(Restrictions.eq("resource", resource)).list();
    }

    /**
     * A ghostedDate of 0 marks a placement still in force; any other value keeps it out of every
     * lookup built on this criteria.
     */
    private Criteria liveMappings() {
        return getSession().createCriteria(ResourceForTeam.class)
                .add(Restrictions.eq("ghostedDate", 0L));
    }

    @Override
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(
            SecurityUser user, Action action, SecurityResourceType resourceType) {
        String enabledOfType = "r.resourceType = :type and r.enabled = :enabled";
        Query[] queries;
        // A user with all permissions gets every enabled resource of the type, whatever the action
        // or team placement.
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            queries = new Query[] {getSession().createQuery(
                    "select r from SecurityResource r where " + enabledOfType)};
        }
        else {
            // A role grants the action on a placed resource when its RoleAction names the action
            // and has the same resource role as the placement, with null matching only null. For
            // example, a RoleAction with no resource role applies only to placements that also
            // have none.
            String grant = " rft.resource = r and rft.ghostedDate = 0 and " + enabledOfType
                    + " and ra.action = :action and (ra.resourceRole = rft.resourceRole"
                    + " or (ra.resourceRole is null and rft.resourceRole is null))";
            Query direct = getSession().createQuery("select r from SecurityResource r,"
                    + " ResourceForTeam rft, UserRoleForTeam urt, RoleAction ra"
                    + " where urt.teamSpace = rft.teamSpace and urt.user = :user"
                    + " and ra.role = urt.role and" + grant);
            // This is the same grant as the direct query, reached through the team roles of any
            // group whose members include the user.
            Query grouped = getSession().createQuery("select r from SecurityResource r,"
                    + " ResourceForTeam rft, GroupRoleForTeam grt join grt.group g, RoleAction ra"
                    + " where grt.teamSpace = rft.teamSpace and :user in elements(g.users)"
                    + " and ra.role = grt.role and" + grant);
            queries = new Query[] {direct, grouped};
            // user and action are bound only here, because the all-permissions query has no such
            // parameters.
            for (Query query : queries) {
                query.setParameter("user", user);
                query.setParameter("action", action);
            }
        }
        // The joins can return one resource several times, through several roles or placements.
        // The set keeps each resource once, in first-found order, and this result is not sorted by
        // name.
        Set<SecurityResource> resources = new LinkedHashSet<SecurityResource>();
        for (Query query : queries) {
            query.setParameter("type", resourceType);
            // enabled is bound with Hibernate's YES_NO type, so in these HQL queries the flag is
            // compared in its Y/N form.
            query.setParameter("enabled", Boolean.TRUE, StandardBasicTypes.YES_NO);
            resources.addAll(query.list());
        }
        return new ArrayList<SecurityResource>(resources);
    }
}
