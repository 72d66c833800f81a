/*
 * Runs transactions through the container's JTA UserTransaction and TransactionManager, both
 * looked up by name when the object is built. Status checks and begin go through the
 * UserTransaction, while enlisting resources, registering synchronizations and binding data use
 * the thread's Transaction from the TransactionManager. bind, unbind and get store data through
 * TransactionBoundDataSynchronization, keyed by that Transaction. bindToAll also keeps values in a
 * per-thread map, and TransactionBoundDataSynchronization copies them into the data of each
 * transaction it sees for the first time. commit runs pre-commit hooks, commits, waits a short
 * time for the transaction to end, then runs the post-commit hooks; transient hooks are not
 * supported.
 */
package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTATransactionUtil
implements TransactionUtil {

    /**
     * Names of the standard JNDI entries that the constructor looks up in the container.
     */
    private static final String USER_TRANSACTION_NAME = "java:comp/UserTransaction";
    private static final String TRANSACTION_MANAGER_NAME = "java:comp/TransactionManager";

    private static final Logger log = LoggerFactory.getLogger(JTATransactionUtil.class);

    /**
     * Per-thread map of values added by bindToAll; TransactionBoundDataSynchronization reads it
     * through getTxDataMap when it first creates the data map for a transaction.
     */
    private static ThreadLocal txDataMap = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * Shared by every thread that uses this instance, so adding and running hooks both lock the
     * set; a hook added twice is kept once, and hooks run in the order they were added.
     */
    private final Set<Runnable> preCommitHooks = new LinkedHashSet<Runnable>();
    private final Set<Runnable> postCommitHooks = new LinkedHashSet<Runnable>();

    private TransactionManager transactionManager;
    private UserTransaction userTransaction;

    /**
     * A NamingException from either lookup leaves the constructor, so no instance exists without
     * both handles.
     */
    @SuppressWarnings("synthetic-access")
    JTATransactionUtil()
    throws NamingException {
        //create the naming context handle.
        Context context = new InitialContext();
        transactionManager = (TransactionManager) context.lookup(TRANSACTION_MANAGER_NAME);
        userTransaction = (UserTransaction) context.lookup(USER_TRANSACTION_NAME);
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
        // Every call throws, so callers must not rely on transient hooks with JTA.
        throw new UnsupportedOperationException("The addTransientPostCommitHook method is not currently impelemented.");
    }

    public UserTransaction getUserTransaction() {
        return userTransaction;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public boolean enlistXAResource(XAResource resource)
    throws PersistenceException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Enlisting resource '" + resource.toString() + "' in XA transaction.");
            }
            // begin only starts a transaction when there is none, so enlisting joins the current
            // transaction or opens a new one for the resource.
            begin();
            Transaction tx = getJTATransaction();
            return tx.enlistResource(resource);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public boolean delistXAResource(XAResource resource, int flags)
    throws PersistenceException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Delisting resource '" + resource.toString() + "' from XA transaction.");
            }
            // Unlike enlisting, this does not begin a transaction; it uses whatever the
            // TransactionManager reports for the thread.
            Transaction tx = getJTATransaction();
            return tx.delistResource(resource, flags);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public Transaction getJTATransaction()
    throws PersistenceException {
        try {
            TransactionManager txm = getTransactionManager();
            // Returns the Transaction associated with the calling thread; this object is the key
            // for the bound data.
            return txm.getTransaction();
        }
        catch (PersistenceException e) {
            // A PersistenceException is passed through unchanged so the general catch below does
            // not wrap it a second time; the same pattern is used throughout this class.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public int getTransactionStatus()
    throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();
            // The result is one of the javax.transaction.Status constants.
            return utx.getStatus();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isActive()
    throws PersistenceException {
        try {
            // Only STATUS_ACTIVE counts; a transaction marked for rollback or in the middle of
            // committing is reported as not active.
            return getTransactionStatus() == Status.STATUS_ACTIVE;
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void begin()
    throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();
            // Any status other than STATUS_NO_TRANSACTION leaves the existing transaction alone,
            // so repeated begin calls on a thread share one transaction.
            if (utx.getStatus() == Status.STATUS_NO_TRANSACTION) {
                utx.begin();
                if (log.isDebugEnabled()) {
                    log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void commit()
    throws PersistenceException {
        try {
            // A pre-commit hook that throws ends commit before utx.commit, and the error reaches
            // the caller wrapped as a PersistenceException.
            synchronized (preCommitHooks) {
                for (Runnable r : preCommitHooks) {
                    r.run();
                }
            }

            UserTransaction utx = getUserTransaction();
            utx.commit();
            if (log.isDebugEnabled()) {
                log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }

            // Make sure this transaction has in fact commited
            try {
                // After commit the thread should have no transaction; if the status still shows
                // one, the code waits for it to clear.
                int status = utx.getStatus();
                if (status != Status.STATUS_NO_TRANSACTION) {
                    long currentTime = System.currentTimeMillis();
                    // The deadline is five seconds after commit returned: with 500 ms sleeps the
                    // loop checks the status at most about ten times.
                    long waitTime = currentTime + 1000 * 5;
                    do {
                        Thread.sleep(500);
                        currentTime = System.currentTimeMillis();
                        status = getTransactionStatus();

                        if (log.isDebugEnabled()) {
                            log.debug("TRANSACTION STATUS = '" + status
                                    + "', [Thread-" + Thread.currentThread().getId() + "].");
                        }
                    }
                    // The loop stops at the first of three events: the thread is interrupted, the
                    // deadline passes, or the status reaches STATUS_NO_TRANSACTION. Running out of
                    // time is not an error, and commit carries on.
                    while (!Thread.interrupted()
                            && currentTime < waitTime
                            && status != Status.STATUS_NO_TRANSACTION);
                }
            }
            catch (InterruptedException e) {
                // The interrupt flag is set again so callers higher up can still see the
                // interruption; a warning is logged only when a transaction is still present.
                Thread.currentThread().interrupt();
                if (log.isDebugEnabled()) {
                    log.debug("Thread interrupted while waiting for transaction to commit.");
                }
                if (log.isWarnEnabled() && getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
                    log.warn("Thread-" + Thread.currentThread().getId() + ", was"
                            + "interrupted while waiting for transaction cleanup.");
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }

        // Reached only when commit did not throw; a hook that throws here stops the remaining
        // hooks and reaches the caller unwrapped.
        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                r.run();
            }
        }
    }

    @Override
    public void rollback()
    throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();
            utx.rollback();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }

    @Override
    public void rollback(Exception e)
    throws PersistenceException {
        // A failed rollback is only logged, so the caller always receives the original exception
        // and not the rollback error.
        try {
            rollback();
        }
        catch (Exception rbe) {
            if (log.isErrorEnabled()) {
                log.error("ROLLBACK TRANSACTION FAILED! [Thread-" + Thread.currentThread().getId() + "]: "
                        + rbe.toString(), rbe);
            }
        }
        // The original exception is thrown as it is when it is already a PersistenceException,
        // otherwise it is wrapped once.
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        throw new PersistenceException(e);
    }

    @Override
    public void registerSychronization(Synchronization s)
    throws PersistenceException {
        try {
            Transaction tx = getJTATransaction();
            tx.registerSynchronization(s);
        }
        catch (IllegalStateException e) {
            // IllegalStateException from registerSynchronization goes to the caller unchanged; all
            // other failures are wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void bind(String key, Object value) {
        // Data is keyed by the thread's current JTA Transaction, so each transaction has its own
        // values.
        Transaction tx = getJTATransaction();
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }

    @Override
    public Object unbind(String key) {
        Transaction tx = getJTATransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }

    @Override
    public Object get(String key) {
        Transaction tx = getJTATransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }

    /**
     * The value is stored in the thread's map for later transactions and also bound to the current
     * transaction right away.
     */
    @Override
    public void bindToAll(String key, Object value) {
        Map<String, Object> txData = getTxDataMap();
        txData.put(key, value);

        bind(key, value);
    }

    /**
     * The key is removed from the thread's map and from the current transaction; transactions that
     * already received it keep their copy.
     */
    @Override
    public void unbindFromAll(String key) {
        Map<String, Object> txData = getTxDataMap();
        txData.remove(key);

        unbind(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getTxDataMap()
    {
        // The ThreadLocal's initial value gives each thread its own map, created the first time
        // this is called and never null.
        return (Map<String, Object>) txDataMap.get();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getTransaction()
    throws PersistenceException {
        try {
            // Same as getJTATransaction; returned as Object so callers of the interface do not
            // depend on JTA types.
            return getJTATransaction();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
