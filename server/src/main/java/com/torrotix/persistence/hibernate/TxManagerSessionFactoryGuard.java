/*
 * Wraps a SessionFactory so that code given it cannot open, close or export sessions on its own:
 * every openSession and openStatelessSession variant, close() and getReference() throw
 * UnsupportedOperationException. getCurrentSession() instead hands back the session of the calling
 * thread's active transaction from the TxManager, so callers must be inside a begin()/end() pair.
 * Metadata, statistics, cache, filter, type-helper and eviction calls pass straight through to the
 * delegate.
 */
package com.torrotix.persistence.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.TypeHelper;
import org.hibernate.classic.Session;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

class TxManagerSessionFactoryGuard implements SessionFactory {
    /**
     * Hibernate's SessionFactory is Serializable, so the class carries a version id.
     */
    private static final long serialVersionUID = 1L;
    private final TxManager txman;
    private final SessionFactory delegate;
    
    /**
     * Neither argument is null-checked; a null delegate fails at its first forwarded call, and a
     * null txman fails at getCurrentSession().
     */
    TxManagerSessionFactoryGuard(TxManager txman, SessionFactory delegate) {
        this.txman = txman;
        this.delegate = delegate;
    }

    @Override
    public Reference getReference() throws NamingException {
        // Refused, so the wrapper cannot be bound into a naming context.
        throw new UnsupportedOperationException("Getting JNDI reference not supported");
    }

    @Override
    public Session openSession() throws HibernateException {
        // Sessions are opened only by TxManager.begin(), on the factory TxManager was built with.
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public Session openSession(Interceptor interceptor) throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public Session openSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public Session openSession(Connection connection, Interceptor interceptor) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public Session getCurrentSession() throws HibernateException {
        // Throws when the calling thread has no active transaction; the result is cast to the
        // classic Session type that this interface declares.
        return (Session) txman.getSession();
    }

    @Override
    public StatelessSession openStatelessSession() {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public StatelessSession openStatelessSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ClassMetadata getClassMetadata(Class clazz) {
        return delegate.getClassMetadata(clazz);
    }

    @Override
    public ClassMetadata getClassMetadata(String entityName) {
        return delegate.getClassMetadata(entityName);
    }

    @Override
    public CollectionMetadata getCollectionMetadata(String role) {
        return delegate.getCollectionMetadata(role);
    }

    @Override
    public Map<String, ClassMetadata> getAllClassMetadata() {
        return delegate.getAllClassMetadata();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map getAllCollectionMetadata() {
        return delegate.getAllCollectionMetadata();
    }

    @Override
    public Statistics getStatistics() {
        return delegate.getStatistics();
    }

    @Override
    public void close() throws HibernateException {
        // Refused here; TxManager.close() closes the factory that TxManager holds.
        throw new UnsupportedOperationException("Directly closing session factory not permitted");
    }

    @Override
    public boolean isClosed() {
        // Forwarded, so this reports the delegate's own state.
        return delegate.isClosed();
    }

    @Override
    public Cache getCache() {
        return delegate.getCache();
    }

    @Override
    public boolean containsFetchProfileDefinition(String name) {
        return delegate.containsFetchProfileDefinition(name);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void evict(@SuppressWarnings("rawtypes") Class persistentClass,
            Serializable id) throws HibernateException {
        // Eviction acts on the delegate's shared second-level cache, for every thread and not only
        // for the current transaction.
        delegate.evict(persistentClass, id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evict(@SuppressWarnings("rawtypes") Class persistentClass) throws HibernateException {
        delegate.evict(persistentClass);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictCollection(String roleName, Serializable id)
            throws HibernateException {
        delegate.evictCollection(roleName, id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictCollection(String roleName) throws HibernateException {
        delegate.evictCollection(roleName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictEntity(String entityName, Serializable id)
            throws HibernateException {
        delegate.evictEntity(entityName, id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictEntity(String entityName) throws HibernateException {
        delegate.evictEntity(entityName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictQueries() throws HibernateException {
        delegate.evictQueries();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void evictQueries(String cacheRegion) throws HibernateException {
        delegate.evictQueries(cacheRegion);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Set getDefinedFilterNames() {
        return delegate.getDefinedFilterNames();
    }

    @Override
    public FilterDefinition getFilterDefinition(String filterName)
            throws HibernateException {
        return delegate.getFilterDefinition(filterName);
    }

    @Override
    public TypeHelper getTypeHelper() {
        return delegate.getTypeHelper();
    }
}
