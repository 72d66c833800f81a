/*
 * Stores team spaces and the rows that tie users, groups and resources to a team, all through the
 * current Hibernate session. Each mutating method checks its arguments first, then asks
 * SecurityHelper or the configured SecurityPolicy whether the current user may act. On refusal it
 * writes a "Failure" audit entry and rethrows; otherwise it saves or deletes the link row and
 * writes a "Success" audit entry. The read methods build Criteria on the link entities, project
 * their teamSpace property and sort by NamedComparator. getAllTeamsForUser keeps its results in a
 * per-thread cache, which is dropped when the session changes or when the TxManager runs its
 * finally work.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.event.eventType.GroupAddedToRoleEvent;
import com.torrotix.security.event.eventType.UserAddedToRoleEvent;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * getSession and getTxManager are not defined here and are called unqualified, so they come from
 * the base factory, including from the inner cache classes below.
 */
public class HibernateTeamFactory extends HibernateBaseFactory implements TeamFactory {

    private final static Logger log = Logger.getLogger(HibernateTeamFactory.class);

    /**
     * Maps each user to their computed team list and remembers the session it was built under, so
     * TeamCache can detect reuse under another session.
     */
    private class UserTeamListCache {
        Session sess;
        private Map<SecurityUser, List<TeamSpace>> cache;

        /**
         * The session is captured once, at construction, and never refreshed; a session change is
         * handled by replacing the whole object.
         */
        public UserTeamListCache() {
            sess = getSession();
            cache = new HashMap<SecurityUser, List<TeamSpace>>();
        }
        /**
         * The get and put methods are synchronized on this instance, which guards the plain
         * HashMap.
         */
        public synchronized List<TeamSpace> get (SecurityUser user) {
            return cache.get(user);
        }
        public synchronized void put (SecurityUser user, List<TeamSpace> result) {
            cache.put(user, result);
        }
    }

    /**
     * Holds one UserTeamListCache per thread through a ThreadLocal, so threads never see each
     * other's cached team lists.
     */
    private class TeamCache {
        private ThreadLocal<UserTeamListCache> userTeamListCache = new ThreadLocal<UserTeamListCache>();

        /**
         * Installs a fresh cache for the current thread. When a TxManager exists, a finally task
         * clears the thread-local, so the next lookup after the transaction starts empty. Without
         * a TxManager, the cache lasts until a session change is detected.
         */
        private UserTeamListCache createUserTeamListCache() {
            UserTeamListCache cache = new UserTeamListCache();
            userTeamListCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                // clear the thread's cache when the transaction finishes
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        userTeamListCache.set(null);
                    }
                });
            }
            return cache;
        }

        /**
         * Returns the thread's cache, creating one when none exists. It also replaces the cache
         * when the stored session is not equal to the current one, so results from one session are
         * never served in another.
         */
        private UserTeamListCache getUserTeamListCache() {
            UserTeamListCache cache = userTeamListCache.get();
            if (cache == null) {
                cache = createUserTeamListCache();
            }
            else if (!cache.sess.equals(getSession())) {
                // different sessions, invalidate cache
                if (getTxManager() != null) {
                    // only log when a TxManager is present
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                // The stale cache is discarded rather than cleared, so any reference still held to
                // it keeps its old map.
                cache = createUserTeamListCache();
            }
            return cache;
        }
        /**
         * A null result means a cache miss; an empty cached list is still a hit and is returned as
         * an empty copy.
         */
        public List<TeamSpace> getUserTeams(SecurityUser user) {
            List<TeamSpace> returned = getUserTeamListCache().get(user);
            if (returned != null) {
                // return copy
                return new ArrayList<TeamSpace>(returned);
            }
            return null;
        }
        /**
         * The result is copied on the way in as well, so later changes to the caller's list, such
         * as further additions, do not alter the cache.
         */
        public void putUserTeams(SecurityUser user, List<TeamSpace> result) {
            getUserTeamListCache().put(user, new ArrayList<TeamSpace>(result));
        }
    }

    private TeamCache teamCache = new TeamCache();

    /**
     * Checks run in this order: null arguments, permission (with a Failure audit), then
     * duplicates. A duplicate throws instead of returning the existing row, unlike addUserToTeam.
     */
    public GroupRoleForTeam addGroupToTeam(TeamSpace team, Group group, Role role)
            throws AirSecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        if (group == null) {
            throw new NullPointerException("Group is required");
        }
        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Failure", Group.class, group.getName(),
                    group.getId(), role.getName(), team.getName());
            throw e;
        }

        // The lookup matches the exact group, role and team triple, so the same group may hold
        // other roles on this team.
        GroupRoleForTeam groupRoleForTeam = getGroupRoleForTeam(group, role, team);
        if (groupRoleForTeam != null) {
            throw new AirSecurityException("Team %s already had Group %s", team.getName(),
                group.getName());
        }

        groupRoleForTeam = new GroupRoleForTeam(group, role, team);
        getSession().save(groupRoleForTeam);
        SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Success", Group.class, group.getName(), group.getId(),
                role.getName(), team.getName());
        // The event is only built and fired when listeners are configured, so no event object is
        // created otherwise.
        if (SecurityConfiguration.getInstance().hasEventListeners()) {
            new GroupAddedToRoleEvent(group, team).fire();
        }
        return groupRoleForTeam;
    }

    /**
     * This method is idempotent: if the user already holds the role on the team, the existing row
     * is returned with no save, audit entry or event.
     */
    public UserRoleForTeam addUserToTeam(TeamSpace team, SecurityUser user, Role role)
            throws AirSecurityException {

        if (team == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        if (role == null) {
            throw new NullPointerException("Role are required");
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveAddUserToTeamAuditEntry("Failure", SecurityUser.class, user.getName(),
                    user.getId(), role.getName(), team.getName());
            throw e;
        }
        
        UserRoleForTeam userRoleForTeam;

        // getUserRoleForTeam throws a RuntimeException for a ghosted user, so adding a ghosted
        // user fails after the permission check passes.
        userRoleForTeam = getUserRoleForTeam(user, role, team);
        if (userRoleForTeam == null) {
            userRoleForTeam = new UserRoleForTeam(user, role, team);
            getSession().save(userRoleForTeam);
            SecurityAuditHelper.saveAddUserToTeamAuditEntry("Success", SecurityUser.class, user.getName(),
                    user.getId(), role.getName(), team.getName());
            if (SecurityConfiguration.getInstance().hasEventListeners()) {
                new UserAddedToRoleEvent(user, team).fire();
            }
        }

        return userRoleForTeam;
    }

    /**
     * The name check runs before the permission check, so a duplicate name throws without writing
     * any audit entry.
     */
    public TeamSpace createTeam(String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (teamExists(name)) {
            throw new AirSecurityException("TeamSpace '%s' already exists", name);
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, name, null);
            throw e;
        }

        TeamSpace teamSpace = new TeamSpace(name);
        getSession().save(teamSpace);
        // The id is read after save so the audit entry carries the identifier assigned by saving;
        // the Failure entry above has no id to give.
        SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, name, teamSpace.getId());
        return teamSpace;
    }

    /**
     * The deletability check comes from configuration by team id and runs before the permission
     * check, so a protected team is refused without an audit entry.
     */
    public void deleteTeam(TeamSpace team) throws AirSecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace was null");
        }
        
        if (!SecurityConfiguration.getInstance().isDeletable(team.getId())) {
            throw new AirSecurityException("Team '%s' cannot be deleted from the database.",
                    team.getName());
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", TeamSpace.class, team.getName(), team.getId());
            throw e;
        }

        //Delete user role for teams
        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }

        //Delete group role for teams
        Criteria deleteGroupRoleForTeamsCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<GroupRoleForTeam> deleteGroupRoleForTeamsList = deleteGroupRoleForTeamsCriteria.list();
        for (GroupRoleForTeam grft : deleteGroupRoleForTeamsList) {
            getSession().delete(grft);
        }
        
        //Delete resource role for teams
        Criteria deleteResourceForTeamsCriteria = getSession().createCriteria(ResourceForTeam.class);
        deleteResourceForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<ResourceForTeam> deleteResourceForTeamsList = deleteResourceForTeamsCriteria.list();
        for (ResourceForTeam rft : deleteResourceForTeamsList) {
            getSession().delete(rft);
        }

        //Delete the teamspace
        getSession().delete(team);
        // The team's name and id are still read after the delete, from the in-memory object.
        SecurityAuditHelper.saveDeleteAuditEntry("Success", TeamSpace.class, team.getName(), team.getId());
    }

    public List<TeamSpace> getAllTeams() {
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        // DISTINCT_ROOT_ENTITY drops duplicate root entities from the result list.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        List<TeamSpace> result = criteria.list();
        // The SQL ordering by name is followed by an in-memory sort, so the final order is
        // whatever NamedComparator defines.
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * No distinct is applied here, so a team appears once per GroupRoleForTeam row. For example, a
     * group holding two roles on one team yields that team twice.
     */
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("teamSpace"));
        groupCriteria.add(Restrictions.eq("group", group));
        List<TeamSpace> results = groupCriteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    /**
     * On a cache miss, the method first loads the teams where the user has a direct role. It then
     * loads teams reached through the user's groups, excluding the ones already found, merges the
     * two lists, sorts them and caches the result.
     */
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        List<TeamSpace> results = teamCache.getUserTeams(user);
        
        if (results == null) {
            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
            userCriteria.setProjection(Projections.property("teamSpace"));
            userCriteria.add(Restrictions.eq("user", user));
            userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            results = userCriteria.list();

            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
            groupCriteria.setProjection(Projections.property("teamSpace"));

            // The exclusion is split into NOT IN restrictions of at most 500 teams each, all ANDed
            // on the same criteria. For example, 1200 direct teams give restrictions of 500, 500
            // and 200.
            if (!results.isEmpty()) {
                List<TeamSpace> resultsCopy = new ArrayList<TeamSpace>(results);
                while(resultsCopy.size() > 0) {
                    // exclude already found teams, at most 500 per IN clause
                    List<TeamSpace> resultList = new ArrayList<TeamSpace>(
                            resultsCopy.subList(0, Math.min(resultsCopy.size(), 500)));
                    // removeAll removes every element equal to a chunk member, so the loop ends
                    // even when the list holds repeats.
                    resultsCopy.removeAll(resultList);
                    groupCriteria.add(Restrictions.not(Restrictions.in("teamSpace", resultList)));
                }
            }

            // The aliases join each GroupRoleForTeam to its group and that group's users, keeping
            // only rows whose group contains this user's id.
            Criteria g = groupCriteria.createAlias("group", "g");
            Criteria gu = g.createAlias("g.users", "u");
            gu.add(Restrictions.eq("u.id", user.getId()));

            groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            // The group results are appended to the list returned for the direct query, which is
            // then sorted and cached.
            results.addAll(groupCriteria.list());
            Collections.sort(results, new NamedComparator());

            // The entry is keyed by the user object as a map key, so a later lookup hits only for
            // a user equal to this one.
            teamCache.putUserTeams(user, results);
        }

        return results;
    }
    
    /**
     * Returns the union of teams where the role is held by a user or by a group. The HashSet
     * removes teams found by both queries before the in-memory sort.
     */
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userRoleCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        userRoleCriteria.add(Restrictions.eq("role", role));
        userRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        Set<TeamSpace> results = new HashSet<TeamSpace>();
        results.addAll(userRoleCriteria.list());
        
        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        groupRoleCriteria.add(Restrictions.eq("role", role));
        groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        results.addAll(groupRoleCriteria.list());
        
        List<TeamSpace> resultsList = new ArrayList<TeamSpace>();
        resultsList.addAll(results);
        Collections.sort(resultsList, new NamedComparator());
        
        return resultsList; 
    }
    
    /**
     * Finds every role carrying the action and unions the teams where the user holds any of them.
     * Each role costs one direct query plus the group batches of getAllTeamsWithUserInRole.
     */
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, final Action action) {
        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action);
        
        Set<TeamSpace> teamSet = new HashSet<TeamSpace>();
        for (Role role : roles) {
            teamSet.addAll(getAllTeamsWithUserInRole(user, role));
        }
        
        List<TeamSpace> result = new ArrayList<TeamSpace>(teamSet);
        // This sort uses TeamSpace's natural ordering, not NamedComparator as the other lookups
        // do.
        Collections.sort(result);
        
        return result;
    }

    /**
     * Unlike getAllTeamsForGroup, the projection is distinct here, so each team appears once
     * however many resource roles link it to the resource.
     */
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        criteria.add(Restrictions.eq("resource", resource));
        List<TeamSpace> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    /**
     * Collects teams where the user holds the role directly, then teams where any of the user's
     * groups holds it. The group teams are queried in IN batches of 500; for example, 1100 groups
     * give queries over 500, 500 and 100 groups.
     */
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        
        List<TeamSpace> results = new ArrayList<TeamSpace>();

        Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userRoleCriteria.setProjection(Projections.property("teamSpace"));
        userRoleCriteria.add(Restrictions.eq("user", user));
        userRoleCriteria.add(Restrictions.eq("role", role));

        // This replaces the empty list created above with the query's own result list, which later
        // receives the group results.
        results = userRoleCriteria.list();

        List<Group> groupList = SecurityConfiguration.getGroupFactory().getGroupsForUser(user);
        if (!groupList.isEmpty()) {
            while(groupList.size() > 0) {
                // query the groups in batches of at most 500
                List<Group> groups = new ArrayList<Group>(groupList.subList(0, Math.min(groupList.size(), 500)));
                // The batch is taken off the group factory's list, shrinking it until the loop
                // ends.
                groupList.removeAll(groups);

                Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
                groupRoleCriteria.setProjection(Projections.property("teamSpace"));
                groupRoleCriteria.add(Restrictions.in("group", groups));
                groupRoleCriteria.add(Restrictions.eq("role", role));
    
                results.addAll(groupRoleCriteria.list());
            }

            // remove duplicates
            HashSet<TeamSpace> resultSet = new HashSet<TeamSpace>();
            resultSet.addAll(results);
            results = new ArrayList<TeamSpace>(resultSet);
        }

        Collections.sort(results, new NamedComparator());
        return results;
    }

    /**
     * Returns the raw link rows for the team, unsorted, so callers see each user and role pairing.
     */
    public List<UserRoleForTeam> getUserRolesForTeam(TeamSpace team) {
        return getSession().createCriteria(UserRoleForTeam.class)
                .add(Restrictions.eq("teamSpace", team)).list();
    }

    /**
     * Returns the raw group link rows for the team, unsorted.
     */
    public List<GroupRoleForTeam> getGroupRolesForTeam(TeamSpace team) {
        return getSession().createCriteria(GroupRoleForTeam.class)
                .add(Restrictions.eq("teamSpace", team)).list();
    }

    public TeamSpace getTeamById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Session.get returns null when no team has this id.
        return (TeamSpace) getSession().get(TeamSpace.class, id);
    }

    public TeamSpace getTeamByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        criteria.add(Restrictions.eq("name", name));
        // With at most one row fetched, uniqueResult does not fail when several teams share a
        // name; it returns one of them, or null when there is none.
        criteria.setMaxResults(1);
        return (TeamSpace) criteria.uniqueResult();
    }

    /**
     * Existence is decided by a name lookup, so it inherits getTeamByName's NullPointerException
     * for a null name.
     */
    public boolean teamExists(String name) {
        boolean result = false;
        TeamSpace teamSpace = getTeamByName(name);
        if (teamSpace != null) {
            result = true;
        }
        return result;
    }

    public boolean removeUserFromRole(TeamSpace teamSpace, SecurityUser user, Role role) {
        // The lookup runs before the permission check, so a ghosted user raises a RuntimeException
        // even when the caller lacks permission.
        UserRoleForTeam userRoleForTeam = getUserRoleForTeam(user, role, teamSpace);
        
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Failure", SecurityUser.class, user.getName(),
                    user.getId(), role.getName(), teamSpace.getName());
            throw e;
        }
        
        // Returns true only when a link row was deleted; a missing link gives false and writes no
        // Success audit entry.
        if (userRoleForTeam != null) {
            getSession().delete(userRoleForTeam);
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", SecurityUser.class, user.getName(),
                    user.getId(), role.getName(), teamSpace.getName());
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        if (group == null) {
            throw new NullPointerException("Group is required");
        }
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        // Only existence matters, so fetching one row is enough.
        criteria.setMaxResults(1);
        
        return criteria.uniqueResult() != null;
    }
    
    public void removeGroupFromRole(TeamSpace teamSpace, Group group, Role role) {
        // Group removals are audited through the user-removal helper, with Group.class as the
        // type.
        GroupRoleForTeam GroupRoleForResource = getGroupRoleForTeam(group, role, teamSpace);
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Failure", Group.class, group.getName(),
                    group.getId(), role.getName(), teamSpace.getName());
            throw e;
        }
        
        
        // A missing link is a silent no-op: nothing is deleted and no Success entry is written.
        if (GroupRoleForResource != null) {
            getSession().delete(GroupRoleForResource);
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", Group.class, group.getName(),
                    group.getId(), role.getName(), teamSpace.getName());
        }
    }

    public void removeResourceFromTeam(TeamSpace teamSpace, SecurityResourceRole role,
            SecurityResource resource) throws AirSecurityException {
        SecurityPolicy securityPolicy = SecurityConfiguration.getInstance().getSecurityPolicy();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();

        // The policy check runs only when both a policy and a user lookup are configured and there
        // is a current user without all permissions. In every other case the removal proceeds
        // without a policy check.
        if ((securityPolicy != null) && (userLookup != null)) {

            SecurityUser user = userLookup.getCurrentUser();
            if ((user != null)
                    && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {

                try {
                    securityPolicy.assertUserCanRemoveResourceFromTeam(user, resource, teamSpace,
                            role);
                }
                catch (AirSecurityException e) {
                    SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Failure", SecurityResource.class,
                            resource.getName(), resource.getId(), teamSpace.getName(),
                            role, resource);
                    throw e;
                }
            }
        }

        ResourceForTeam resourceForTeam = getResourceForTeam(role, resource, teamSpace);
        if (resourceForTeam != null) {
            getSession().delete(resourceForTeam);
            SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Success", SecurityResource.class,
                    resource.getName(), resource.getId(), teamSpace.getName(),
                    role, resource);
        }
    }

    /**
     * resourceRole may be null, which creates a link between resource and team with no resource
     * role. getResourceForTeam matches that case with IS NULL.
     */
    public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole resourceRole,
            SecurityResource resource, TeamSpace team) throws AirSecurityException {
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        if (team == null) {
            throw new NullPointerException("TeamSpace is required");
        }

        if (log.isDebugEnabled()) {
            StringBuilder message = new StringBuilder();
            message.append("Adding resource ").append(resource.getName()).append(":")
                    .append(resource.getId());
            message.append(" to team ").append(team.getName()).append(":").append(team.getId());
            if (resourceRole != null) {
                message.append(" with role ").append(resourceRole.getName()).append(":")
                        .append(resourceRole.getId());
            }
            // The new Exception is passed only so the debug log records the caller's stack trace;
            // nothing is thrown.
            log.debug(message.toString(), new Exception());
        }

        SecurityPolicy securityPolicy = SecurityConfiguration.getInstance().getSecurityPolicy();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();

        // The authorization gate matches the one in removeResourceFromTeam: it is skipped when no
        // policy or lookup is configured, when there is no current user, or when the user has all
        // permissions.
        if ((securityPolicy != null) && (userLookup != null)) {

            SecurityUser user = userLookup.getCurrentUser();

            if ((user != null)
                    && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {

                try {
                    securityPolicy.assertUserCanAddResourceToTeam(user, resource, team,
                            resourceRole);
                }
                catch (AirSecurityException e) {
                    SecurityAuditHelper.saveObjectAddedAsAuditEntry("Failure", SecurityResource.class,
                            resource.getName(), resource.getId(), team.getName(),
                            resourceRole, resource);
                    throw e;
                }
            }
        }

        ResourceForTeam resourceForTeam = null;
        // When the resource reports isNew, the lookup is skipped and a new link is always saved
        // and audited.
        if (!resource.isNew()) {
            resourceForTeam = getResourceForTeam(resourceRole, resource, team);
        }

        if (resource.isNew() || (resourceForTeam == null)) {
            resourceForTeam = new ResourceForTeam(resourceRole, resource, team);
            getSession().save(resourceForTeam);
            SecurityAuditHelper.saveObjectAddedAsAuditEntry("Success", SecurityResource.class,
                    resource.getName(), resource.getId(), team.getName(), resourceRole, resource);
        }

        return resourceForTeam;
    }
    
    /**
     * Does the user belong to the specified team? Note: it ignores the roles the user is in, it
     * just checks whether the user is in *any* role in the team, directly or indirectly.
     * 
     * @param user the user
     * @param team the team
     * @return true if user is on team
     */
    public boolean isUserOnTeam(SecurityUser user, TeamSpace team) {
        // The HQL selects the constant 1 from TeamSpace rows, but neither subquery refers to the
        // outer row, so either every team row qualifies or none does. Limiting the result to one
        // row lets uniqueResult return non-null whenever the user has a direct or a group-derived
        // link to the team.
        Query q = getSession().createQuery(
              "  select"
            + "     1"
            + "  from"
            + "     TeamSpace "
            + "  where"
            + "     exists ("
            + "      select "
            + "         1 "
            + "      from "
            + "         UserRoleForTeam"
            + "       where "
            + "         teamSpace = :teamSpace "
            + "         and user = :user "
            + "    ) "
            + "    or exists ("
            + "      select "
            + "         1 "
            + "      from "
            + "         GroupRoleForTeam as grt "
            + "         join grt.group grp "
            + "         join grp.users usr "
            + "       where "
            + "         grt.teamSpace = :teamSpace "
            + "         and :user = usr "
            + "    )");

        q.setParameter("teamSpace", team);
        q.setParameter("user", user);
        q.setMaxResults(1);

        return (q.uniqueResult() != null);
    }

    /**
     * A null role is matched with IS NULL because an SQL equality test against null never matches
     * a row.
     */
    private ResourceForTeam getResourceForTeam(SecurityResourceRole resourceRole,
            SecurityResource resource, TeamSpace teamSpace) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        if (resourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", resourceRole));
        }
        criteria.add(Restrictions.eq("resource", resource));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setMaxResults(1);
        return (ResourceForTeam) criteria.uniqueResult();
    }
    
    /**
     * Returns at most one row for the exact team, group and role triple, or null if there is none.
     */
    private GroupRoleForTeam getGroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("role", role));
        criteria.setMaxResults(1);
        return (GroupRoleForTeam) criteria.uniqueResult();
    }
 
    /**
     * A ghosted user is rejected here, so every caller that adds or removes a user role inherits
     * this RuntimeException. A null user skips the check and is passed to the equality
     * restriction.
     */
    private UserRoleForTeam getUserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        if (user != null && user.isGhosted()) {
            throw new RuntimeException("User is ghosted");
        }
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.setMaxResults(1);
        return (UserRoleForTeam) criteria.uniqueResult();
    }
}
