/*
 * Wraps a Hibernate classic session so that code holding it can query and persist through it but
 * cannot begin or fetch a transaction or close the session: those three calls throw
 * UnsupportedOperationException. All other public methods forward to the wrapped delegate and
 * return its result unchanged, except getSession(EntityMode) and getSessionFactory(). Those two
 * wrap what they hand out in guards built with the same txman, so the same restriction carries
 * over to them. Package-private methods ending in 0 give code in this package the real
 * transaction, the raw session, a real close and criteria bound to the raw session. The
 * transaction lifecycle is therefore driven from the package while outside callers only see the
 * guard.
 */
package com.torrotix.persistence.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.UnknownProfileException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.jdbc.Work;
import org.hibernate.stat.SessionStatistics;
import org.hibernate.type.Type;

/**
 * Guards a hibernate session, to avoid direct access to tx manipulation,
 * which is prohibited for all users of this interface. 
 */
class TxManagerSessionGuard implements Session, org.hibernate.classic.Session {
    /**
     * SVUID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Used here only to build the factory guard in getSessionFactory() and the child session's
     * guard in getSession(EntityMode). The session methods themselves never consult it.
     */
    private final TxManager txman;
    /**
     * The wrapped session that every forwarding call reaches, and the only object whose
     * transaction and close methods actually run, through the 0-suffixed methods. It is fixed at
     * construction, so a guard never switches sessions.
     */
    private final org.hibernate.classic.Session delegate;
    
    
    /**
     * Creates a guard.
     *
     * @param txman the tx man
     * @param delegate the delegate
     */
    TxManagerSessionGuard(TxManager txman, org.hibernate.classic.Session delegate) {
        // Neither argument is checked for null; a null delegate shows up only as a
        // NullPointerException on the first forwarded call.
        this.txman = txman;
        this.delegate = delegate;
    }

    
    /**
     * @see org.hibernate.Session#beginTransaction()
     */
    @SuppressWarnings("deprecation")
    public Transaction beginTransaction() throws HibernateException {
        // The unchecked exception makes any attempt to start a transaction through the guard fail
        // at the call itself, without touching the delegate.
        throw new UnsupportedOperationException("Direct access to TX not permitted");
    }

    
    /**
     * @see org.hibernate.Session#getTransaction()
     */
    public Transaction getTransaction() {
        // Blocked as well, because the returned Transaction would expose commit and rollback;
        // getTransaction0 is the package route to the real one.
        throw new UnsupportedOperationException("Direct access to TX not permitted");
    }

    
    /**
     * @see org.hibernate.classic.Session#close()
     */
    public Connection close() throws HibernateException {
        // Ending the session is left to package code through close0, which returns whatever
        // Connection the delegate's close yields.
        throw new UnsupportedOperationException("Directly closing session not permitted");
    }
    
    
    /**
     * Package-private, so only classes in this package reach the real transaction; the delegate's
     * transaction object is returned directly, not wrapped.
     */
    Transaction getTransaction0() {
        return delegate.getTransaction();
    }
    
    
    /**
     * Returns the raw delegate typed as Session; anything done with it bypasses the checks in
     * beginTransaction, getTransaction and close.
     */
    Session getSession0() {
        return delegate;
    }
    
    
    /**
     * The real close; afterwards the guard keeps forwarding calls, and they go to the closed
     * delegate, whose isOpen then reports false.
     */
    Connection close0() throws HibernateException {
        return delegate.close();
    }
    
    
    /**
     * Binds the detached criteria to the raw delegate rather than to this guard, so the returned
     * Criteria executes against the underlying session.
     */
    Criteria getExecutableCriteria0(DetachedCriteria dc) {
        return dc.getExecutableCriteria(delegate);
    }
    

    /**
     * Every public method from here on, apart from getSession and getSessionFactory, passes its
     * arguments to the delegate unchanged and returns the delegate's result or lets its exception
     * through, so behaviour matches the plain session apart from the three blocked calls.
     */
    public org.hibernate.Session.LockRequest buildLockRequest(LockOptions lockOptions) {
        return delegate.buildLockRequest(lockOptions);
    }


    public void cancelQuery() throws HibernateException {
        delegate.cancelQuery();
    }


    public void clear() {
        delegate.clear();
    }


    /**
     * Returns the delegate's JDBC Connection directly; no wrapping is applied to it.
     */
    @SuppressWarnings("deprecation")
    public Connection connection() throws HibernateException {
        return delegate.connection();
    }


    public boolean contains(Object object) {
        return delegate.contains(object);
    }


    public Criteria createCriteria(Class persistentClass, String alias) {
        return delegate.createCriteria(persistentClass, alias);
    }


    public Criteria createCriteria(Class persistentClass) {
        return delegate.createCriteria(persistentClass);
    }


    public Criteria createCriteria(String entityName, String alias) {
        return delegate.createCriteria(entityName, alias);
    }


    public Criteria createCriteria(String entityName) {
        return delegate.createCriteria(entityName);
    }


    public Query createFilter(Object collection, String queryString) throws HibernateException {
        return delegate.createFilter(collection, queryString);
    }


    public Query createQuery(String queryString) throws HibernateException {
        return delegate.createQuery(queryString);
    }


    public SQLQuery createSQLQuery(String queryString) throws HibernateException {
        return delegate.createSQLQuery(queryString);
    }


    public void delete(Object object) throws HibernateException {
        delegate.delete(object);
    }


    public void delete(String entityName, Object object) throws HibernateException {
        delegate.delete(entityName, object);
    }


    public void disableFetchProfile(String name) throws UnknownProfileException {
        delegate.disableFetchProfile(name);
    }


    public void disableFilter(String filterName) {
        delegate.disableFilter(filterName);
    }


    /**
     * Forwards as is and returns the delegate's result; the two reconnect overloads further down
     * are the forwarding counterparts.
     */
    public Connection disconnect() throws HibernateException {
        return delegate.disconnect();
    }


    /**
     * The Work callback is run by the delegate with its own JDBC connection, as Hibernate's doWork
     * supplies it.
     */
    public void doWork(Work work) throws HibernateException {
        delegate.doWork(work);
    }


    public void enableFetchProfile(String name) throws UnknownProfileException {
        delegate.enableFetchProfile(name);
    }


    public Filter enableFilter(String filterName) {
        return delegate.enableFilter(filterName);
    }


    public void evict(Object object) throws HibernateException {
        delegate.evict(object);
    }


    /**
     * Flushing goes straight to the delegate; the guard neither starts nor checks a transaction
     * around it.
     */
    public void flush() throws HibernateException {
        delegate.flush();
    }


    /**
     * The LockMode overloads of get, load, lock and refresh are deprecated in Hibernate; the
     * annotation only silences that warning and the call still forwards.
     */
    @SuppressWarnings("deprecation")
    public Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
        return delegate.get(clazz, id, lockMode);
    }


    public Object get(Class clazz, Serializable id, LockOptions lockOptions) throws HibernateException {
        return delegate.get(clazz, id, lockOptions);
    }


    public Object get(Class clazz, Serializable id) throws HibernateException {
        return delegate.get(clazz, id);
    }


    @SuppressWarnings("deprecation")
    public Object get(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
        return delegate.get(entityName, id, lockMode);
    }


    public Object get(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
        return delegate.get(entityName, id, lockOptions);
    }


    public Object get(String entityName, Serializable id) throws HibernateException {
        return delegate.get(entityName, id);
    }


    public CacheMode getCacheMode() {
        return delegate.getCacheMode();
    }


    public LockMode getCurrentLockMode(Object object) throws HibernateException {
        return delegate.getCurrentLockMode(object);
    }


    public Filter getEnabledFilter(String filterName) {
        return delegate.getEnabledFilter(filterName);
    }


    public EntityMode getEntityMode() {
        return delegate.getEntityMode();
    }


    public String getEntityName(Object object) throws HibernateException {
        return delegate.getEntityName(object);
    }


    public FlushMode getFlushMode() {
        return delegate.getFlushMode();
    }


    public Serializable getIdentifier(Object object) throws HibernateException {
        return delegate.getIdentifier(object);
    }


    public LobHelper getLobHelper() {
        return delegate.getLobHelper();
    }


    public Query getNamedQuery(String queryName) throws HibernateException {
        return delegate.getNamedQuery(queryName);
    }


    /**
     * The child session from the delegate is wrapped in a new guard with the same txman, so
     * transaction and close calls stay blocked on it. The cast requires the child to be a classic
     * session and throws ClassCastException otherwise. Each call creates a fresh guard, so two
     * calls return distinct objects even if the delegate returns the same child.
     */
    public Session getSession(EntityMode entityMode) {
        return new TxManagerSessionGuard(txman, (org.hibernate.classic.Session) delegate.getSession(entityMode));
    }


    /**
     * A new factory guard is built on every call around the delegate's factory with the same
     * txman, so returned factories are not identical across calls.
     */
    public SessionFactory getSessionFactory() {
        return new TxManagerSessionFactoryGuard(txman, delegate.getSessionFactory());
    }


    public SessionStatistics getStatistics() {
        return delegate.getStatistics();
    }


    public TypeHelper getTypeHelper() {
        return delegate.getTypeHelper();
    }


    public boolean isConnected() {
        return delegate.isConnected();
    }


    public boolean isDefaultReadOnly() {
        return delegate.isDefaultReadOnly();
    }


    public boolean isDirty() throws HibernateException {
        return delegate.isDirty();
    }


    public boolean isFetchProfileEnabled(String name) throws UnknownProfileException {
        return delegate.isFetchProfileEnabled(name);
    }


    /**
     * Reports the delegate's state, so it turns false once package code has called close0.
     */
    public boolean isOpen() {
        return delegate.isOpen();
    }


    public boolean isReadOnly(Object entityOrProxy) {
        return delegate.isReadOnly(entityOrProxy);
    }


    @SuppressWarnings("deprecation")
    public Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
        return delegate.load(theClass, id, lockMode);
    }


    public Object load(Class theClass, Serializable id, LockOptions lockOptions) throws HibernateException {
        return delegate.load(theClass, id, lockOptions);
    }


    public Object load(Class theClass, Serializable id) throws HibernateException {
        return delegate.load(theClass, id);
    }


    public void load(Object object, Serializable id) throws HibernateException {
        delegate.load(object, id);
    }


    @SuppressWarnings("deprecation")
    public Object load(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
        return delegate.load(entityName, id, lockMode);
    }


    public Object load(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
        return delegate.load(entityName, id, lockOptions);
    }


    public Object load(String entityName, Serializable id) throws HibernateException {
        return delegate.load(entityName, id);
    }


    @SuppressWarnings("deprecation")
    public void lock(Object object, LockMode lockMode) throws HibernateException {
        delegate.lock(object, lockMode);
    }


    @SuppressWarnings("deprecation")
    public void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
        delegate.lock(entityName, object, lockMode);
    }


    public Object merge(Object object) throws HibernateException {
        return delegate.merge(object);
    }


    public Object merge(String entityName, Object object) throws HibernateException {
        return delegate.merge(entityName, object);
    }


    public void persist(Object object) throws HibernateException {
        delegate.persist(object);
    }


    public void persist(String entityName, Object object) throws HibernateException {
        delegate.persist(entityName, object);
    }


    @SuppressWarnings("deprecation")
    public void reconnect() throws HibernateException {
        delegate.reconnect();
    }


    /**
     * Hands a caller-supplied Connection to the delegate; the guard keeps no record of it.
     */
    public void reconnect(Connection connection) throws HibernateException {
        delegate.reconnect(connection);
    }


    @SuppressWarnings("deprecation")
    public void refresh(Object object, LockMode lockMode) throws HibernateException {
        delegate.refresh(object, lockMode);
    }


    public void refresh(Object object, LockOptions lockOptions) throws HibernateException {
        delegate.refresh(object, lockOptions);
    }


    public void refresh(Object object) throws HibernateException {
        delegate.refresh(object);
    }


    public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
        delegate.replicate(object, replicationMode);
    }


    public void replicate(String entityName, Object object, ReplicationMode replicationMode) throws HibernateException {
        delegate.replicate(entityName, object, replicationMode);
    }


    /**
     * Returns the identifier the delegate assigned, unlike the explicit-id save overloads further
     * down, which return void.
     */
    public Serializable save(Object object) throws HibernateException {
        return delegate.save(object);
    }


    public Serializable save(String entityName, Object object) throws HibernateException {
        return delegate.save(entityName, object);
    }


    public void saveOrUpdate(Object object) throws HibernateException {
        delegate.saveOrUpdate(object);
    }


    public void saveOrUpdate(String entityName, Object object) throws HibernateException {
        delegate.saveOrUpdate(entityName, object);
    }


    public void setCacheMode(CacheMode cacheMode) {
        delegate.setCacheMode(cacheMode);
    }


    /**
     * Settings such as default read-only, cache mode and flush mode change the shared delegate.
     * They therefore also affect package code that later flushes or commits through
     * getTransaction0.
     */
    public void setDefaultReadOnly(boolean defaultReadOnly) {
        delegate.setDefaultReadOnly(defaultReadOnly);
    }


    public void setFlushMode(FlushMode flushMode) {
        delegate.setFlushMode(flushMode);
    }


    public void setReadOnly(Object entityOrProxy, boolean readOnly) {
        delegate.setReadOnly(entityOrProxy, readOnly);
    }


    public void update(Object object) throws HibernateException {
        delegate.update(object);
    }


    public void update(String entityName, Object object) throws HibernateException {
        delegate.update(entityName, object);
    }


    /**
     * The remaining methods implement the deprecated org.hibernate.classic.Session API: SQL
     * queries with return aliases, query-string delete, filter, find, iterate, save and update
     * with explicit ids, and saveOrUpdateCopy. The class must provide them because it implements
     * that interface, and each one forwards unchanged.
     */
    @SuppressWarnings("deprecation")
    public Query createSQLQuery(String queryString, String returnAlias, Class returnClass) {
        return delegate.createSQLQuery(queryString, returnAlias, returnClass);
    }


    @SuppressWarnings("deprecation")
    public Query createSQLQuery(String queryString, String[] returnAliases, Class[] returnClasses) {
        return delegate.createSQLQuery(queryString, returnAliases, returnClasses);
    }


    /**
     * Returns the delegate's count of deleted objects as is.
     */
    @SuppressWarnings("deprecation")
    public int delete(String query, Object value, Type type) throws HibernateException {
        return delegate.delete(query, value, type);
    }


    @SuppressWarnings("deprecation")
    public int delete(String query, Object[] values, Type[] types) throws HibernateException {
        return delegate.delete(query, values, types);
    }


    @SuppressWarnings("deprecation")
    public int delete(String query) throws HibernateException {
        return delegate.delete(query);
    }


    /**
     * The filter overloads return the delegate's Collection untouched; the find and iterate
     * overloads below likewise return its List and Iterator.
     */
    @SuppressWarnings("deprecation")
    public Collection filter(Object collection, String filter, Object value, Type type) throws HibernateException {
        return delegate.filter(collection, filter, value, type);
    }


    @SuppressWarnings("deprecation")
    public Collection filter(Object collection, String filter, Object[] values, Type[] types) throws HibernateException {
        return delegate.filter(collection, filter, values, types);
    }


    @SuppressWarnings("deprecation")
    public Collection filter(Object collection, String filter) throws HibernateException {
        return delegate.filter(collection, filter);
    }


    @SuppressWarnings("deprecation")
    public List find(String query, Object value, Type type) throws HibernateException {
        return delegate.find(query, value, type);
    }


    @SuppressWarnings("deprecation")
    public List find(String query, Object[] values, Type[] types) throws HibernateException {
        return delegate.find(query, values, types);
    }


    @SuppressWarnings("deprecation")
    public List find(String query) throws HibernateException {
        return delegate.find(query);
    }


    @SuppressWarnings("deprecation")
    public Iterator iterate(String query, Object value, Type type) throws HibernateException {
        return delegate.iterate(query, value, type);
    }


    @SuppressWarnings("deprecation")
    public Iterator iterate(String query, Object[] values, Type[] types) throws HibernateException {
        return delegate.iterate(query, values, types);
    }


    @SuppressWarnings("deprecation")
    public Iterator iterate(String query) throws HibernateException {
        return delegate.iterate(query);
    }


    /**
     * The explicit id is passed through as given; the guard does no checks on it.
     */
    @SuppressWarnings("deprecation")
    public void save(Object object, Serializable id) throws HibernateException {
        delegate.save(object, id);
    }


    @SuppressWarnings("deprecation")
    public void save(String entityName, Object object, Serializable id) throws HibernateException {
        delegate.save(entityName, object, id);
    }


    /**
     * Returns the delegate's result object, which Hibernate may make a different instance from the
     * argument, so callers should keep using the returned object.
     */
    @SuppressWarnings("deprecation")
    public Object saveOrUpdateCopy(Object object, Serializable id) throws HibernateException {
        return delegate.saveOrUpdateCopy(object, id);
    }


    @SuppressWarnings("deprecation")
    public Object saveOrUpdateCopy(Object object) throws HibernateException {
        return delegate.saveOrUpdateCopy(object);
    }


    @SuppressWarnings("deprecation")
    public Object saveOrUpdateCopy(String entityName, Object object, Serializable id) throws HibernateException {
        return delegate.saveOrUpdateCopy(entityName, object, id);
    }


    @SuppressWarnings("deprecation")
    public Object saveOrUpdateCopy(String entityName, Object object) throws HibernateException {
        return delegate.saveOrUpdateCopy(entityName, object);
    }


    /**
     * As with save, the id is forwarded as given and any error comes from the delegate.
     */
    @SuppressWarnings("deprecation")
    public void update(Object object, Serializable id) throws HibernateException {
        delegate.update(object, id);
    }


    @SuppressWarnings("deprecation")
    public void update(String entityName, Object object, Serializable id) throws HibernateException {
        delegate.update(entityName, object, id);
    }
}
