/*
 * Runs transactions on the current Hibernate session's own Transaction and lets callers attach
 * data and hooks to them. Data bound with bind lives only as long as one transaction: it is stored
 * through TransactionBoundDataSynchronization, keyed by the Transaction object and dropped when
 * that transaction completes. Data bound with bindToAll is also kept per thread in a static map
 * and copied into each new transaction that begin starts on that thread. Hooks run around commit:
 * pre-commit and post-commit hooks stay registered on this instance for every commit, while
 * transient hooks belong to the calling thread and are consumed by the next commit or rollback.
 */
package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;
import com.torrotix.persistence.hibernate.HibernateUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.Synchronization;

import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateTransactionUtil
implements TransactionUtil {

    private static final Logger log = LoggerFactory.getLogger(HibernateTransactionUtil.class);

    /**
     * Keyed by thread id, so the map is shared by every instance but each thread only reads and
     * writes its own entry; an entry holds the values that begin copies into each new transaction
     * on that thread.
     */
    private static ConcurrentMap<Long, Map<String, Object>> threadBoundTxData =
        new ConcurrentHashMap<Long, Map<String, Object>>();

    // Method-invocation specific post-commit hooks
    private static ThreadLocal transientPostCommitHooks = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            // Each thread gets its own empty ordered set the first time it reads the hooks, so
            // hooks from one thread never run in another thread's commit.
            return new LinkedHashSet<Runnable>();
        }
    };

    /**
     * Shared by all threads that use this instance, so every access locks the set itself; being
     * sets, adding the same hook twice keeps it once, and insertion order is the order in which
     * hooks run.
     */
    private final Set<Runnable> preCommitHooks = new LinkedHashSet<Runnable>();
    private final Set<Runnable> postCommitHooks = new LinkedHashSet<Runnable>();

    @SuppressWarnings("synthetic-access")
    HibernateTransactionUtil() {
    }

    public void addPreCommitHook(Runnable r) {
        synchronized (preCommitHooks) {
            preCommitHooks.add(r);
        }
    }


    public void addPostCommitHook(Runnable r) {
        synchronized (postCommitHooks) {
            postCommitHooks.add(r);
        }
    }


    public void addTransientPostCommitHook(TransientPostCommitHook r) {
        // The hook only joins the calling thread's set, so it runs after that thread's next commit
        // or rollback and is then discarded.
        Set<TransientPostCommitHook> hooks = (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
        hooks.add(r);
    }


    @Override
    public void begin() {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        // Calling begin while a transaction is already active does nothing except log, so nested
        // callers share the outer transaction.
        if (!tx.isActive()) {
            tx.begin();

            // Registering first matters: the synchronization's constructor creates the empty data
            // map for this Transaction, so the binds below find it and do not register a second
            // synchronization; its afterCompletion later removes that map.
            tx.registerSynchronization(new TransactionBoundDataSynchronization(tx));

            Long threadId = Thread.currentThread().getId();
            // Values stored earlier with bindToAll on this thread are copied into the fresh
            // transaction, so they can be read with get inside every transaction the thread
            // begins.
            Map<String, Object> threadMap = threadBoundTxData.get(threadId);
            if (threadMap != null) {
                Set<Map.Entry<String, Object>> entrySet = threadMap.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    bind(entry.getKey(), entry.getValue());
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }

    @Override
    public void bind(String key, Object value) {
        // The current session's Transaction object is the key, so a value is visible only while
        // that same transaction is running.
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }



    @Override
    public Object unbind(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }



    @Override
    public Object get(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }



    /**
     * Stores the value twice: in the thread's map, so begin re-binds it in later transactions, and
     * in the current transaction right away.
     */
    public void bindToAll(String key, Object value) {
        Long threadId = Thread.currentThread().getId();
        // putIfAbsent followed by get means the first map created for this thread is kept and
        // later calls add to that same map.
        threadBoundTxData.putIfAbsent(threadId, new HashMap<String, Object>());

        Map<String, Object> bindMap = threadBoundTxData.get(threadId);
        bindMap.put(key, value);

        bind(key, value);
    }



    public void unbindFromAll(String key) {
        Long threadId = Thread.currentThread().getId();
        // When the last key is removed, the thread's entry is dropped as well, so an unused thread
        // leaves no empty map behind.
        Map<String, Object> bindMap = threadBoundTxData.get(threadId);
        bindMap.remove(key);
        if (bindMap.isEmpty()) {
            threadBoundTxData.remove(threadId);
        }

        unbind(key);
    }



    @Override
    public void commit() {
        // A pre-commit hook that throws stops the loop, and the exception leaves commit before the
        // transaction is committed.
        synchronized (preCommitHooks) {
            for (Runnable r : preCommitHooks) {
                r.run();
            }
        }

        HibernateUtil.getCurrentSession().getTransaction().commit();
        if (log.isDebugEnabled()) {
            log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }

        // Post-commit hooks run only after a successful commit; each hook's exception is logged
        // and the next hook still runs.
        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                try {
                    r.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing post-commit hooks after commit: " + e.getMessage(), e);
                    }
                }
            }
        }

        Set<TransientPostCommitHook> hooks =
            (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
        // The set is taken and then removed from the thread, so hooks added while these run go
        // into a new set for the next transaction instead of running now.
        transientPostCommitHooks.remove();

        if (hooks != null) {
            for (TransientPostCommitHook hook : hooks) {
                try {
                    // setCommitted(true) tells each hook that the transaction committed; rollback
                    // passes false to the same hooks.
                    hook.setCommitted(true);

                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after commit: " + e.getMessage(),
                                e);
                    }
                }
            }
        }
    }


    @Override
    public void rollback()
    throws PersistenceException {
        try {
            Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
            tx.rollback();

            if (log.isDebugEnabled()) {
                log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }
        }
        finally {
            // This runs even when the rollback itself throws, so transient hooks are always run,
            // with committed set to false, and then cleared.
            Set<TransientPostCommitHook> hooks = (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
            transientPostCommitHooks.remove();

            for (TransientPostCommitHook hook : hooks) {
                try {
                    hook.setCommitted(false);

                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after rollback: " + e.getMessage(),
                                e);
                    }
                }
            }
        }
    }


    /**
     * Rolls back, closes the session when the failure or the rollback points at a broken
     * connection, and always ends by throwing.
     */
    @Override
    public void rollback(Exception e)
    throws PersistenceException {
        long threadId = Thread.currentThread().getId();
        boolean mustCloseSession = false;

        // determine if the exception involves the database connection
        Throwable cause = e;
        // Only one wrapper layer is removed: a PersistenceException that wraps an SQLException
        // gives cause = the SQLException, so the session is closed.
        if (cause instanceof PersistenceException) {
            PersistenceException pe = (PersistenceException) cause;
            cause = pe.getCause();
        }

        if (cause instanceof JDBCException
                || cause instanceof HibernateException
                || cause instanceof SQLException) {
            mustCloseSession = true;
        }

        try {
            rollback();
            if (log.isInfoEnabled()) {
                log.info("Successfully rolled back transaction for Thread-" + threadId);
            }
        }
        catch (Exception rollbackException) {
            // A failed rollback also forces the session to close, and the rollback error is logged
            // instead of replacing e.
            mustCloseSession = true;
            if (log.isErrorEnabled()) {
                log.error("Error rolling back database transaction for Thread-" + threadId
                        + ": " + rollbackException.getMessage(),
                        rollbackException);
            }
        }
        finally {
            if (mustCloseSession) {
                try {
                    HibernateUtil.getCurrentSession().close();
                }
                catch (Exception closeException) {
                    if (log.isErrorEnabled()) {
                        log.error("Unable to close the session: " + closeException.getMessage(),
                                closeException);
                    }
                }
            }
        }

        // The caller's exception is thrown as it is when it is already a PersistenceException,
        // otherwise it is wrapped once.
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        throw new PersistenceException(e);
    }


    @Override
    public boolean isActive() {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        return tx.isActive();
    }


    @Override
    public void registerSychronization(Synchronization s) {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        tx.registerSynchronization(s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getTransaction()
    throws PersistenceException {
        Session session = HibernateUtil.getCurrentSession();
        return session.getTransaction();
    }
}
