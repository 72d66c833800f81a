/*
 * Stores security users in the current Hibernate session. It answers which users hold a role, in
 * which teams, and whether a user may perform an action on a resource. A user reaches a role
 * either directly through UserRoleForTeam or through a group via GroupRoleForTeam and the group's
 * members. Most lookups therefore run one query per path and pass the results to merge, which
 * drops duplicates and ghosted users and sorts by name. Creating users and changing passwords
 * first pass the fine-grained permission checks, and both refusal and success are audited.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for users. Deleted users are ghosted and left out of the lookups by
 * name and of the lists.
 */
@SuppressWarnings("unchecked")
public class HibernateUserFactory extends HibernateBaseFactory implements UserFactory {

    /**
     * Teams a resource is placed in, as the HQL condition on a team alias.
     */
    private static final String RESOURCE_TEAM =
            " exists (select 1 from ResourceForTeam rft where rft.resource = :resource"
            + " and rft.ghostedDate = 0 and rft.teamSpace = %s)";

    @Override
    public SecurityUser createUser(AuthenticationRealm realm, String name, String password)
            throws AirSecurityException {
        if (realm == null) {
            throw new NullPointerException("Realm is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        try {
            // Any RuntimeException from the permission check is audited as a failed creation with
            // no id, then rethrown unchanged.
            SecurityConfiguration.getInstance().getFineGrainedSecurityChecks()
                    .assertUserManagePermission();
        }
        catch (RuntimeException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityUser.class, name, null);
            throw e;
        }
        // The existence check is case-sensitive and skips ghosted users. A deleted user's name can
        // therefore be reused, and names differing only in case do not count as clashes here.
        if (userExists(realm, name, true)) {
            throw new AirSecurityException("User '%s' already exists", name);
        }
        SecurityUser user = new SecurityUser(realm, name);
        user.setPassword(password);
        getSession().save(user);
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityUser.class, name, user.getId());
        return user;
    }

    @Override
    public SecurityUser getUserById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (SecurityUser) getSession().get(SecurityUser.class, id);
    }

    @Override
    public SecurityUser getUserByName(AuthenticationRealm realm, String name) {
        // Ghosted users are left out, and at most one row is fetched, so uniqueResult cannot throw
        // on duplicate names.
        Criteria criteria = liveUsers();
        criteria.add(Restrictions.eq("authenticationRealm", realm));
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        return (SecurityUser) criteria.uniqueResult();
    }

    @Override
    public boolean userExists(AuthenticationRealm realm, String name, boolean caseSensitive) {
        Criteria criteria = liveUsers();
        criteria.add(Restrictions.eq("authenticationRealm", realm));
        // ignoreCase compares both sides without regard to case, so 'Alice' matches 'alice' when
        // caseSensitive is false.
        criteria.add(caseSensitive ? Restrictions.eq("name", name)
                : Restrictions.eq("name", name).ignoreCase());
        criteria.setProjection(Projections.rowCount());
        // rowCount yields a number read through Number; any count above zero means the name is
        // taken.
        return ((Number) criteria.uniqueResult()).longValue() > 0;
    }

    @Override
    public List<SecurityUser> getAllUsers() {
        return sorted(liveUsers().list());
    }

    @Override
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm realm) {
        return sorted(liveUsers().add(Restrictions.eq("authenticationRealm", realm)).list());
    }

    @Override
    public List<SecurityUser> getAllUsersInRole(Role role) {
        // Any team counts, and no resource is bound, so the conditions use only :role.
        return usersWithRoleOnTeams("urt.role = :role", "grt.role = :role", role, null);
    }

    @Override
    public List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource) {
        // RESOURCE_TEAM is filled in with each path's team alias, so a role counts only in teams
        // where the resource has a live placement.
        return usersWithRoleOnTeams(
                "urt.role = :role and" + String.format(RESOURCE_TEAM, "urt.teamSpace"),
                "grt.role = :role and" + String.format(RESOURCE_TEAM, "grt.teamSpace"),
                role, resource);
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource) {
        // Gives the same result as getUsersInRoleForResource, running the same pair of queries.
        return getUsersInRoleForResource(role, resource);
    }

    @Override
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team) {
        Query direct = getSession().createQuery(
                "select urt.user from UserRoleForTeam urt where urt.teamSpace = :team");
        // Joining the group's members yields one row per member of every group that has any role
        // in the team.
        Query grouped = getSession().createQuery(
                "select u from GroupRoleForTeam grt join grt.group g join g.users u"
                + " where grt.teamSpace = :team");
        direct.setParameter("team", team);
        grouped.setParameter("team", team);
        return merge(direct.list(), grouped.list());
    }

    @Override
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        // Only direct role grants are searched here, not groups. Merging with an empty list still
        // drops duplicates and ghosted users, and sorts the result.
        return merge(criteria.list(), Collections.<SecurityUser>emptyList());
    }

    @Override
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource) {
        // A user with all permissions is granted every action without running any query.
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            return true;
        }
        // Uses the same grant rule as the resource listing: the placement must be live, and the
        // grant's resource role must equal the placement's, with null matching null.
        String grant = " rft.resource = :resource and rft.ghostedDate = 0"
                + " and ra.action = :action and (ra.resourceRole = rft.resourceRole"
                + " or (ra.resourceRole is null and rft.resourceRole is null))";
        Query direct = getSession().createQuery("select count(*)"
                + " from ResourceForTeam rft, UserRoleForTeam urt, RoleAction ra"
                + " where urt.teamSpace = rft.teamSpace and urt.user = :user"
                + " and ra.role = urt.role and" + grant);
        Query grouped = getSession().createQuery("select count(*)"
                + " from ResourceForTeam rft, GroupRoleForTeam grt join grt.group g, RoleAction ra"
                + " where grt.teamSpace = rft.teamSpace and :user in elements(g.users)"
                + " and ra.role = grt.role and" + grant);
        for (Query query : new Query[] {direct, grouped}) {
            query.setParameter("user", user);
            query.setParameter("action", action);
            query.setParameter("resource", resource);
            // Counts rows instead of loading them, and stops at the first path that finds a grant,
            // so the group query runs only when no direct grant exists.
            if (((Number) query.uniqueResult()).longValue() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeUserFromAllGroups(SecurityUser user) {
        // Each removal is audited separately, with the group's name.
        for (Group group : user.getGroups()) {
            group.removeUser(user);
            SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Success", SecurityUser.class,
                    user.getName(), user.getId(), group.getName());
        }
    }

    @Override
    public void removeUserFromAllTeams(SecurityUser user) {
        // Deletes the user's direct role rows in every team; memberships through groups are left
        // untouched.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        for (UserRoleForTeam userRole : (List<UserRoleForTeam>) criteria.list()) {
            getSession().delete(userRole);
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", SecurityUser.class,
                    user.getName(), user.getId(), userRole.getRole().getName(),
                    userRole.getTeamSpace().getName());
        }
    }

    @Override
    public void setUserPassword(SecurityUser user, String password) throws AirSecurityException {
        try {
            // A refusal from this check is audited as a failed reset, then rethrown.
            SecurityConfiguration.getInstance().getFineGrainedSecurityChecks()
                    .assertUserManagePermissionOrIsUser(user);
        }
        catch (RuntimeException e) {
            SecurityAuditHelper.saveResetAuditEntry("Failure", SecurityUser.class, user.getName(),
                    user.getId());
            throw e;
        }
        user.setPassword(password);
        SecurityAuditHelper.saveResetAuditEntry("Success", SecurityUser.class, user.getName(),
                user.getId());
    }

    /**
     * A live user has a null ghostedDate, whereas on ResourceForTeam a value of 0 marks a live
     * row.
     */
    private Criteria liveUsers() {
        return getSession().createCriteria(SecurityUser.class)
                .add(Restrictions.isNull("ghostedDate"));
    }

    /**
     * Users given a role directly (alias urt) or through a group (alias grt) that meets the
     * conditions.
     */
    private List<SecurityUser> usersWithRoleOnTeams(String directCondition,
            String groupCondition, Role role, SecurityResource resource) {
        Query direct = getSession().createQuery(
                "select urt.user from UserRoleForTeam urt where " + directCondition);
        Query grouped = getSession().createQuery(
                "select u from GroupRoleForTeam grt join grt.group g join g.users u where "
                + groupCondition);
        // resource is bound only when it is given, because only the resource conditions use
        // :resource. Hibernate rejects a parameter name that the query lacks.
        for (Query query : new Query[] {direct, grouped}) {
            query.setParameter("role", role);
            if (resource != null) {
                query.setParameter("resource", resource);
            }
        }
        return merge(direct.list(), grouped.list());
    }

    /**
     * @return the live users of both lists, each once, sorted by name
     */
    private List<SecurityUser> merge(Collection<SecurityUser> first,
            Collection<SecurityUser> second) {
        // The LinkedHashSet relies on SecurityUser equality to drop a user found through both
        // paths or through several groups.
        Set<SecurityUser> users = new LinkedHashSet<SecurityUser>(first);
        users.addAll(second);
        List<SecurityUser> result = new ArrayList<SecurityUser>();
        for (SecurityUser user : users) {
            // The role queries do not check ghostedDate, so ghosted users are removed here
            // instead.
            if (!user.isGhosted()) {
                result.add(user);
            }
        }
        return sorted(result);
    }

    /**
     * Sorts the list in place with NamedComparator and returns that same list.
     */
    private List<SecurityUser> sorted(List<SecurityUser> users) {
        Collections.sort(users, new NamedComparator());
        return users;
    }
}
