package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;

/**
 * Base of the Hibernate factories: they work in the session the configured SessionLookup gives.
 */
public abstract class HibernateBaseFactory {

    protected Session getSession() {
        return HibernateSecurityConfig.getInstance().getSessionLookup().getSession();
    }

    /**
     * @return the transaction manager behind the session lookup, or null if it has none
     */
    protected TxManager getTxManager() {
        return HibernateSecurityConfig.getInstance().getTxManager();
    }
}
