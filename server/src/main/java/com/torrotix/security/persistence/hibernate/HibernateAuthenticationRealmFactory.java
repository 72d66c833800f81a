/*
 * Stores authentication realms in the current Hibernate session and returns them in login order:
 * sort order first, then name. Callers can get all realms, only the enabled ones or only the
 * disabled ones. Creating a realm checks the required arguments, then the caller's right to manage
 * security, then that the name is free. The new realm is placed after the highest existing sort
 * order.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.AuthenticationRealmFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for authentication realms, listed in login order (sort order, then
 * name). Creating a realm needs the right to manage security.
 */
@SuppressWarnings("unchecked")
public class HibernateAuthenticationRealmFactory extends HibernateBaseFactory
        implements AuthenticationRealmFactory {

    @Override
    public AuthenticationRealm createAuthenticationRealm(String name, String loginModuleClassName,
            AuthorizationRealm authorizationRealm) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (loginModuleClassName == null) {
            throw new NullPointerException("Login module name is required.");
        }
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // A refused creation is audited with a null id, since nothing was saved, and the
            // original exception is rethrown.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthenticationRealm.class, name,
                    null);
            throw e;
        }
        // A duplicate name is refused without an audit entry, unlike a failed permission check.
        if (getAuthenticationRealmByName(name) != null) {
            throw new AirSecurityException("AuthenticationRealm '%s' already exists", name);
        }
        // The max projection gives null on an empty table, so the first realm gets sort order 0;
        // with existing orders 0, 1 and 4, the new realm gets 5.
        Integer maxSortOrder = (Integer) getSession().createCriteria(AuthenticationRealm.class)
                .setProjection(Projections.max("sortOrder")).uniqueResult();
        AuthenticationRealm realm = new AuthenticationRealm(name, loginModuleClassName);
        realm.setAuthorizationRealm(authorizationRealm);
        realm.setSortOrder(maxSortOrder == null ? 0 : maxSortOrder + 1);
        getSession().save(realm);
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthenticationRealm.class, name,
                realm.getId());
        return realm;
    }

    @Override
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        return ordered(getSession().createCriteria(AuthenticationRealm.class)).list();
    }

    @Override
    public List<AuthenticationRealm> getEnabledAuthenticationRealms() {
        return ordered(getSession().createCriteria(AuthenticationRealm.class)
                .add(Restrictions.eq("enabled", Boolean.TRUE))).list();
    }

    @Override
    public List<AuthenticationRealm> getDisabledAuthenticationRealms() {
        return ordered(getSession().createCriteria(AuthenticationRealm.class)
                .add(Restrictions.eq("enabled", Boolean.FALSE))).list();
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (AuthenticationRealm) getSession().get(AuthenticationRealm.class, id);
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class);
        criteria.add(Restrictions.eq("name", name));
        // Limiting the query to one row keeps uniqueResult from throwing if the name occurs more
        // than once in the database.
        criteria.setMaxResults(1);
        return (AuthenticationRealm) criteria.uniqueResult();
    }

    /**
     * Adds the login ordering to the given criteria and returns that same criteria; realms with
     * equal sortOrder are ordered by name ascending.
     */
    private Criteria ordered(Criteria criteria) {
        return criteria.addOrder(Order.asc("sortOrder")).addOrder(Order.asc("name"));
    }
}
