/*
 * Wraps a JTA Transaction and forwards every call to it, logging each call at trace level and the
 * main steps at debug level. commit and rollback write their debug message only after the wrapped
 * call returns, so a failed commit leaves no "Committed" line. Synchronizations passed in are
 * wrapped in LoggingSynchronization before registration. LoggingTransactionManager hands out these
 * wrappers and unwraps them again on resume through getDelegate.
 */
package com.torrotix.sql;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingTransaction implements Transaction {
    
    /**
     * Shares the XADataSourceAdapter log category with the other JTA wrappers in this package.
     */
    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);
    private final Transaction delegate;
    
    LoggingTransaction(Transaction delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Lets LoggingTransactionManager.resume hand the real manager the underlying transaction
     * instead of this wrapper.
     */
    Transaction getDelegate() {
        return delegate;
    }

    public void commit() throws RollbackException, HeuristicMixedException,
            HeuristicRollbackException, SystemException {
        if (log.isTraceEnabled()) {
            log.trace("commit()");
        }
        delegate.commit();
        
        if (log.isDebugEnabled()) {
            log.debug("Committed JTA Transaction");
        }
    }

    public boolean delistResource(XAResource xaRes, int flag) throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("delistResource()");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Delisting XA Resource \"" + xaRes + "\"");
        }
        return delegate.delistResource(xaRes, flag);
    }

    /**
     * Unlike the other methods, this one writes no trace entry, only the debug line naming the
     * resource.
     */
    public boolean enlistResource(XAResource xaRes) throws RollbackException, SystemException {
        if (log.isDebugEnabled()) {
            log.debug("Enlisting XA Resource \"" + xaRes + "\"");
        }
        return delegate.enlistResource(xaRes);
    }

    public int getStatus() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getStatus()");
        }
        return delegate.getStatus();
    }

    public void registerSynchronization(Synchronization synch) throws RollbackException,
            SystemException {
        if (log.isTraceEnabled()) {
            log.trace("registerSynchronization()");
        }
        // The delegate registers the wrapper, so the caller's callbacks are logged when the
        // transaction completes.
        synch = new LoggingSynchronization(synch);
        delegate.registerSynchronization(synch);
    }

    public void rollback() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("rollback()");
        }
        delegate.rollback();
        
        if (log.isDebugEnabled()) {
            log.debug("Rolled-back JTA Transaction");
        }
    }

    public void setRollbackOnly() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setRollbackOnly()");
        }
        delegate.setRollbackOnly();
    }
}
