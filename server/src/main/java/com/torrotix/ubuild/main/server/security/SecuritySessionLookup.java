/*
 * Supplies Hibernate sessions through the SessionLookup interface by forwarding each getSession
 * call to the wrapped HibernateUtil2's getCurrentSession; it holds no state beyond that util
 * reference.
 */
package com.torrotix.ubuild.main.server.security;

import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.Session;

public class SecuritySessionLookup
implements SessionLookup {

    private final HibernateUtil2 util;

    
    public SecuritySessionLookup(HibernateUtil2 util) {
        this.util = util;
    }
    
    
    /** 
     * @see com.torrotix.persistence.hibernate.SessionLookup#getSession()
     */
    public Session getSession() {
        return util.getCurrentSession();
    }
}
