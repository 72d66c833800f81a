package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Finds the Hibernate session to work in.
 */
public interface SessionLookup {

    Session getSession();
}
