/*
 * Reads roles from the current Hibernate session and returns lists sorted with NamedComparator. A
 * user's roles in a team come from two paths: roles granted to the user directly, and roles
 * granted to groups the user is a member of. The two results are merged without duplicates.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for roles. Lists are sorted by name.
 */
@SuppressWarnings("unchecked")
public class HibernateRoleFactory extends HibernateBaseFactory implements RoleFactory {

    @Override
    public List<Role> getAllRoles() {
        return sorted(getSession().createCriteria(Role.class).list());
    }

    @Override
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user) {
        Query direct = getSession().createQuery("select urt.role from UserRoleForTeam urt"
                + " where urt.teamSpace = :team and urt.user = :user");
        // Matches the groups holding a role in this team whose member collection contains the
        // user.
        Query grouped = getSession().createQuery("select grt.role from GroupRoleForTeam grt"
                + " join grt.group g where grt.teamSpace = :team and :user in elements(g.users)");
        // Drops a role reached through both paths, or through several groups, before sorting.
        Set<Role> roles = new LinkedHashSet<Role>();
        for (Query query : new Query[] {direct, grouped}) {
            query.setParameter("team", team);
            query.setParameter("user", user);
            roles.addAll(query.list());
        }
        return sorted(new ArrayList<Role>(roles));
    }

    @Override
    public List<Role> getAllRolesWithAction(Action action) {
        // distinct returns a role once even when several of its RoleAction rows name the action.
        Query query = getSession().createQuery(
                "select distinct ra.role from RoleAction ra where ra.action = :action");
        query.setParameter("action", action);
        return sorted(query.list());
    }

    @Override
    public Role getRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (Role) getSession().get(Role.class, id);
    }

    @Override
    public Role getRoleByName(String name) {
        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.add(Restrictions.eq("name", name));
        // Fetching at most one row keeps uniqueResult from throwing on a duplicated name.
        criteria.setMaxResults(1);
        return (Role) criteria.uniqueResult();
    }

    /**
     * Sorts the list in place and returns that same list.
     */
    private List<Role> sorted(List<Role> roles) {
        Collections.sort(roles, new NamedComparator());
        return roles;
    }
}
