package com.torrotix.persistence.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static access to one Hibernate SessionFactory and its current session.
 */
public class HibernateUtil {

    private static volatile SessionFactory sessionFactory;

    public static void init(SessionFactory factory) {
        sessionFactory = factory;
    }

    /**
     * @return the session bound to the current context of the factory given to init.
     */
    public static Session getCurrentSession() {
        if (sessionFactory == null) {
            throw new IllegalStateException("HibernateUtil has not been initialized");
        }
        return sessionFactory.getCurrentSession();
    }
}
