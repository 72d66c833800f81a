/*
 * Creates, finds and deletes auth tokens in the current Hibernate session, and writes an audit
 * entry for each create and each single delete. Bulk removal of expired tokens goes straight to
 * the database with no auditing.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for auth tokens.
 */
public class HibernateAuthTokenFactory extends HibernateBaseFactory implements AuthTokenFactory {

    @Override
    public AuthToken createAuthToken(SecurityUser user, long expiration, String description,
            String systemUser, String host) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        AuthToken token = new AuthToken(user, expiration, description, systemUser, host);
        getSession().save(token);
        // The audit entry is written after save, because save assigns the id that the entry
        // records.
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthToken.class, user.getName(),
                token.getId());
        return token;
    }

    @Override
    public void deleteAuthToken(AuthToken token) {
        getSession().delete(token);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthToken.class,
                token.getUser().getName(), token.getId());
    }

    @Override
    public void deleteExpiredAuthTokens() {
        // Tokens with an expiration of 0 or below are never removed by this call. Others are
        // removed once their expiration, compared in milliseconds with System.currentTimeMillis,
        // lies in the past; for example, expiration 1000 with now at 2000 is deleted.
        Query query = getSession().createQuery(
                "delete from AuthToken t where t.expiration > 0 and t.expiration < :now");
        query.setLong("now", System.currentTimeMillis());
        // A bulk HQL delete bypasses the session, so token objects already loaded in it are not
        // evicted by this call.
        query.executeUpdate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AuthToken> getAllAuthTokens() {
        return getSession().createCriteria(AuthToken.class).list();
    }

    @Override
    public AuthToken getAuthTokenById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (AuthToken) getSession().get(AuthToken.class, id);
    }

    @Override
    public AuthToken getAuthTokenByToken(String token) {
        Criteria criteria = getSession().createCriteria(AuthToken.class);
        criteria.add(Restrictions.eq("token", token));
        return (AuthToken) criteria.uniqueResult();
    }
}
