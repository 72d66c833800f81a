/*
 * Looks up actions in the current Hibernate session, either one by name or all the actions a user
 * holds on a resource type through any role. The role may be given to the user directly on a team
 * or to a group the user belongs to. The two paths run as separate queries, and their results are
 * merged without duplicates.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for actions.
 */
@SuppressWarnings("unchecked")
public class HibernateActionFactory extends HibernateBaseFactory implements ActionFactory {

    @Override
    public Action getActionByName(String name) {
        Criteria criteria = getSession().createCriteria(Action.class);
        criteria.add(Restrictions.eq("name", name));
        // Capping at one row keeps uniqueResult from throwing when several actions share a name;
        // which of them comes back is then up to the database.
        criteria.setMaxResults(1);
        return (Action) criteria.uniqueResult();
    }

    @Override
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user,
            SecurityResourceType resourceType) {
        Query direct = getSession().createQuery("select ra.action"
                + " from RoleAction ra, UserRoleForTeam urt"
                + " where ra.role = urt.role and urt.user = :user"
                + " and ra.action.resourceType = :type");
        Query grouped = getSession().createQuery("select ra.action"
                + " from RoleAction ra, GroupRoleForTeam grt join grt.group g"
                + " where ra.role = grt.role and :user in elements(g.users)"
                + " and ra.action.resourceType = :type");
        // Drops an action reached through both paths or through several roles, and keeps the order
        // in which actions were first found.
        Set<Action> actions = new LinkedHashSet<Action>();
        for (Query query : new Query[] {direct, grouped}) {
            query.setParameter("user", user);
            query.setParameter("type", resourceType);
            actions.addAll(query.list());
        }
        return new ArrayList<Action>(actions);
    }
}
