/*
 * Builds units of work over a Hibernate session factory and binds each to the calling thread
 * before returning it; setHibernateSessionFactory must run first, since create passes the field as
 * it stands.
 */
package com.torrotix.ubuild.persistence;

import com.google.inject.Singleton;
import com.torrotix.ubuild.domain.security.UBuildUser;

import java.io.ObjectStreamException;

import org.hibernate.SessionFactory;

@Singleton
public class UnitOfWorkFactoryDefault
        extends UnitOfWorkFactory {
    //******************************************************************************************
    // FIELDS
    //******************************************************************************************
    private SessionFactory sessionFactory;

    //******************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************
    /**
     * @see com.torrotix.ubuild.persistence.UnitOfWorkFactory#create(com.torrotix.ubuild.domain.security.UBuildUser)
     */
    @Override
    public UnitOfWork create(UBuildUser user) {
        UnitOfWork uow = new UnitOfWorkDefault(sessionFactory, user);
        // Binding before return means callers get a unit of work that is already current on their
        // thread.
        uow.bindThread();
        return uow;
    }

    /** 
     * @param sessionFactory
     */
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /*
     * Resolves a deserialized factory to the injected instance.
     */
    private Object readResolve() throws ObjectStreamException {
        // Under Java serialization the returned object replaces the one just read, so a copy
        // resolves to the injected shared factory.
        return UnitOfWorkFactory.getInstance();
    }
}
