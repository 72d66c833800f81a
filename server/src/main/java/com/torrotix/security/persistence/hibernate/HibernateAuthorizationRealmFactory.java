/*
 * Persists authorization realms through the Hibernate session supplied by HibernateBaseFactory. A
 * realm counts as live while its ghostedDate is 0, and deleting it only stamps that column with
 * the current time. Lookups by name go through getAuthorizationRealmByName, which first checks
 * that the current user can manage security, so the existence checks and creation also run that
 * check. Deletion calls ghostAuthorizationRealm and then writes an audit entry. Ghosting refuses
 * while any authentication realm still maps the realm; otherwise it removes the realm's property
 * rows and writes the timestamp to both the database row and the passed object.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.AuthorizationRealmFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateAuthorizationRealmFactory extends HibernateBaseFactory implements AuthorizationRealmFactory {

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#authorizationRealmExists(java.lang.String)
     */
    @Override
    public boolean authorizationRealmExists(String name) {
        // True only when getAuthorizationRealmByName finds a realm whose ghostedDate is 0, so a
        // ghosted realm counts as absent. The lookup's permission check and null-name check also
        // apply here.
        boolean result = false;
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }
        
        return result;
    }
    
    public boolean authorizationRealmExistsUnghosted(String name) {
        // Follows the same lookup path as authorizationRealmExists, so it also sees only live
        // realms. A ghosted realm with the same name does not block creation.
        boolean result = false;
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#createAuthorizationRealm(java.lang.String, java.lang.String)
     */
    @Override
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (moduleName == null) {
            throw new NullPointerException("Module name is required.");
        }

        // Because ghosted realms are ignored here, a name released by deletion can be reused by a
        // new row.
        if(authorizationRealmExistsUnghosted(name)) {
            throw new AirSecurityException("AuthorizationRealm '%s' already exists", name);
        }
        AuthorizationRealm authorizationRealm = new AuthorizationRealm(name, moduleName);
        // The save comes before the audit entry so that getId() reports whatever id the session
        // assigned on save.
        getSession().save(authorizationRealm);
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthorizationRealm.class, name, authorizationRealm.getId());
        return authorizationRealm;
    }

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#deleteAuthorizationRealm(com.torrotix.security.AuthorizationRealm)
     */
    @Override
    public void deleteAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException {
        // If the realm is still mapped, ghosting throws before this line runs, so a refused
        // deletion records no success audit entry.
        ghostAuthorizationRealm(realm);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthorizationRealm.class, realm.getName(), realm.getId());
    }

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#getAllAuthorizationRealms()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        // Returns only live realms, ordered by name. DISTINCT_ROOT_ENTITY collapses repeated root
        // rows into one entity each.
        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class)
                        .addOrder(Order.asc("name"))
                        .add(Restrictions.eq("ghostedDate", 0L))
                        .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#getAuthorizationRealmById(java.lang.String)
     */
    @Override
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        // The permission check runs before the null check. This lookup has no ghostedDate filter,
        // so it also returns ghosted realms, and it returns null when no row has the id.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (AuthorizationRealm) getSession().get(AuthorizationRealm.class, id);
    }

    /* (non-Javadoc)
     * @see com.torrotix.security.persistence.AuthorizationRealmFactory#getAuthorizationRealmByName(java.lang.String)
     */
    @Override
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Limiting to one row keeps uniqueResult from failing if several live rows share the name.
        // It returns null when there is no match.
        criteria.setMaxResults(1);

        return (AuthorizationRealm) criteria.uniqueResult();
    }
    
    @Override
    public void ghostAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException {
        
        // Loads every authentication realm and collects the names of those whose mapped
        // authorization realms contain this one, which relies on AuthorizationRealm equality.
        List<AuthenticationRealm> authcRealms = SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        List<String> mappedRealms = new ArrayList<String>();
        for (AuthenticationRealm authcRealm : authcRealms) {
            if (authcRealm.getAuthorizationRealms().contains(realm)) {
                mappedRealms.add(authcRealm.getName());
            }
        }
        
        // For example, if the realm is mapped to A and B, the message ends "Mapped authentication
        // realms: A, B" and nothing is changed.
        if (!mappedRealms.isEmpty()) {
            throw new TranslatableException("The authorization realm " + realm.getName() 
                    + " cannot be deleted. It is currently mapped to one or more authentication realms. "
                    + "Remove the mappings and attempt deletion again. Mapped authentication realms: " 
                    + StringUtils.join(mappedRealms, ", "));
        }
        
        // Property rows are hard-deleted by a bulk HQL statement, while the realm row itself is
        // only ghosted.
        Query deletePropertyQuery = getSession().createQuery(
                "delete from AuthorizationRealmProperty arp "
                + "where arp.id.realm = :realm");
        deletePropertyQuery.setParameter("realm", realm);
        deletePropertyQuery.executeUpdate();
        
        long ghostedDate = System.currentTimeMillis();
        // The native update writes the column directly, so the object is also updated to match the
        // row. The boolean result is not checked.
        updateAuthorizationRealmGhosted(realm.getId(), ghostedDate);
        realm.setGhostedDate(ghostedDate);
        
    }
    
    /**
     * Returns true only when exactly one row of sec_authorization_realm matched the id.
     */
    private boolean updateAuthorizationRealmGhosted(String realmId, long ghostedDate) {
        SQLQuery query = getSession().createSQLQuery(
                "update sec_authorization_realm set ghosted_date = :ghostedDate where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", realmId);
        return (query.executeUpdate() == 1);
    }
}
