/*
 * Stores groups in the current Hibernate session, each identified by its authorization realm and
 * name, and sorts list results in memory with NamedComparator. Deleting a group first checks that
 * the configuration allows it, then that the caller may manage security. It then removes the
 * group's team-role grants and its members before deleting the group itself. A refused permission
 * and a success are both audited.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for groups. Creating and deleting need the right to manage security.
 */
@SuppressWarnings("unchecked")
public class HibernateGroupFactory extends HibernateBaseFactory implements GroupFactory {

    @Override
    public Group createGroup(AuthorizationRealm realm, String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // A refused creation is audited with a null id because the group was never saved.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, name, null);
            throw e;
        }
        // Names are unique only within a realm, so the same name may exist in another realm.
        if (getGroupByName(realm, name) != null) {
            throw new AirSecurityException("Group '%s' already exists", name);
        }
        Group group = new Group(realm, name);
        getSession().save(group);
        SecurityAuditHelper.saveCreateAuditEntry("Success", Group.class, name, group.getId());
        return group;
    }

    @Override
    public void deleteGroup(Group group) throws AirSecurityException {
        // This runs before the permission check, so a protected group is refused with no audit
        // entry at all.
        if (!SecurityConfiguration.getInstance().isDeletable(group.getId())) {
            throw new AirSecurityException("Group '%s' cannot be deleted from the database.",
                    group.getName());
        }
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Group.class, group.getName(),
                    group.getId());
            throw e;
        }
        // The role grants naming this group are deleted first, so none are left pointing at a
        // deleted group.
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("group", group));
        for (GroupRoleForTeam groupRole : (List<GroupRoleForTeam>) criteria.list()) {
            getSession().delete(groupRole);
        }
        // The loop runs over a copy, so removeUser may change the group's member collection
        // without disturbing the iteration.
        for (SecurityUser user : new ArrayList<SecurityUser>(group.getUsers())) {
            group.removeUser(user);
        }
        getSession().delete(group);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", Group.class, group.getName(),
                group.getId());
    }

    @Override
    public List<Group> getAllGroups() {
        return sorted(getSession().createCriteria(Group.class).list());
    }

    @Override
    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm realm) {
        return sorted(getSession().createCriteria(Group.class)
                .add(Restrictions.eq("authorizationRealm", realm)).list());
    }

    @Override
    public Group getGroupById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (Group) getSession().get(Group.class, id);
    }

    @Override
    public Group getGroupByName(AuthorizationRealm realm, String name) {
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        return (Group) criteria.uniqueResult();
    }

    @Override
    public List<Group> getGroupsForUser(SecurityUser user) {
        // The join on members keeps only the groups whose member collection contains this user.
        Query query = getSession().createQuery(
                "select g from Group g join g.users u where u = :user");
        query.setParameter("user", user);
        return sorted(query.list());
    }

    @Override
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace team) {
        Query query = getSession().createQuery(
                "select distinct grt.group from GroupRoleForTeam grt where grt.teamSpace = :team");
        query.setParameter("team", team);
        return sorted(query.list());
    }

    /**
     * Sorts the given list in place with NamedComparator and returns that same list, so the
     * argument must be modifiable.
     */
    private List<Group> sorted(List<Group> groups) {
        Collections.sort(groups, new NamedComparator());
        return groups;
    }
}
