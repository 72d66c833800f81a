/*
 * Wraps a JTA TransactionManager supplied through setDelegate, forwarding each operation and
 * logging it at trace level, with debug messages for begin, commit, rollback, suspend and resume.
 * setDelegate must run before any other method, because every other method dereferences the
 * delegate. Transactions returned by getTransaction are wrapped in LoggingTransaction. resume
 * turns such a wrapper back into the delegate's own transaction before passing it on, while
 * suspend returns the delegate's transaction unwrapped.
 */
package com.torrotix.sql;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingTransactionManager
        implements TransactionManager {
    
    private static final Logger log = LoggerFactory.getLogger(LoggingTransactionManager.class);
    
    /**
     * Not final and not set by any constructor; it stays null until setDelegate runs.
     */
    private TransactionManager delegate;
    
    public void setDelegate(TransactionManager txm) {
        if (log.isTraceEnabled()) {
            log.trace("setDelegate");
        }
        delegate = txm;
    }
    
    public void begin()
            throws NotSupportedException, SystemException {
        if (log.isTraceEnabled()) {
            log.trace("begin()");
        }
        // As in commit, rollback, suspend and resume, the debug line is written before delegating,
        // so it appears even if the delegated call then throws.
        if (log.isDebugEnabled()) {
            log.debug("Beginning JTA Transaction");
        }
        delegate.begin();
    }

    public void commit()
            throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                   SystemException {
        if (log.isTraceEnabled()) {
            log.trace("commit()");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Committing JTA Transaction");
        }
        delegate.commit();
    }

    public int getStatus() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getStatus()");
        }
        
        return delegate.getStatus();
    }

    public Transaction getTransaction() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getTransaction()");
        }
        // Each call builds a new wrapper around whatever the delegate returns, so two calls give
        // two distinct LoggingTransaction objects for the same transaction.
        return new LoggingTransaction(delegate.getTransaction());
    }

    public void resume(Transaction transaction)
            throws InvalidTransactionException, SystemException {
        if (log.isTraceEnabled()) {
            log.trace("resume()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Resuming JTA Transaction");
        }
        Transaction tx = transaction;
        // A LoggingTransaction from getTransaction is unwrapped so the delegate receives its own
        // transaction object; any other Transaction is passed through unchanged.
        if (transaction instanceof LoggingTransaction) {
            tx = ((LoggingTransaction)transaction).getDelegate();
        }
        delegate.resume(tx);
    }

    public void rollback() 
        throws SystemException {
        
        if (log.isTraceEnabled()) {
            log.trace("rollback()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Rolling-back JTA Transaction");
        }
        delegate.rollback();
    }

    public void setRollbackOnly() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setRollbackOnly()");
        }
        delegate.setRollbackOnly();
    }

    public void setTransactionTimeout(int timeout) throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setTransactionTimeout()");
        }
        delegate.setTransactionTimeout(timeout);
    }

    public Transaction suspend() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("suspend()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Suspending JTA Transaction");
        }
        // Returned as the delegate gives it, without wrapping, so resume hands it straight back to
        // the delegate.
        return delegate.suspend();
    }
}
