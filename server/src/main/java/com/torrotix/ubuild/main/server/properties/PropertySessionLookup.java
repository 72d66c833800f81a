/*
 * Adapts a HibernateUtil2 to the SessionLookup interface, so code that needs a Hibernate Session
 * asks this object, which returns the util's current session on each call.
 */
package com.torrotix.ubuild.main.server.properties;

import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.Session;

public class PropertySessionLookup
implements SessionLookup {

    private final HibernateUtil2 util;

    
    public PropertySessionLookup(HibernateUtil2 util) {
        this.util = util;
    }
    
    
    /** 
     * @see com.torrotix.persistence.hibernate.SessionLookup#getSession()
     */
    public Session getSession() {
        return util.getCurrentSession();
    }

}
