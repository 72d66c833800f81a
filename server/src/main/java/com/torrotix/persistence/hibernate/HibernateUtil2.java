package com.torrotix.persistence.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds the server's Hibernate SessionFactory and hands out its current session.
 */
public class HibernateUtil2 {

    private volatile SessionFactory sessionFactory;

    public void init(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * @return the session of the factory's current session context (the property
     * hibernate.current_session_context_class chooses it).
     */
    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
