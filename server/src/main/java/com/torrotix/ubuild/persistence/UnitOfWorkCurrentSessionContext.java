/*
 * Hibernate current-session context that ties the session to the UnitOfWork bound to the calling
 * thread; the session factory argument is ignored.
 */
package com.torrotix.ubuild.persistence;

import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;

public class UnitOfWorkCurrentSessionContext implements CurrentSessionContext {
    private static final long serialVersionUID = 1L;

    public UnitOfWorkCurrentSessionContext(SessionFactoryImplementor sessionFactory) {
    }

    public Session currentSession() throws HibernateException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Only UnitOfWorkDefault holds a Hibernate session, so any other kind of bound UnitOfWork
        // is rejected with a HibernateException.
        if (uow instanceof UnitOfWorkDefault) {
            UnitOfWorkDefault uowDefault = (UnitOfWorkDefault) uow;
            return uowDefault.getOrCreateHibernateSession();
        }
        else {
            throw new HibernateException("Expected bound UnitOfWork to be of type UnitOfWorkDefault");
        }
    }
}
