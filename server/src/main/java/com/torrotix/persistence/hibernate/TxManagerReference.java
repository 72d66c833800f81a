/*
 * Forwards every public transaction operation to the TxManager returned by getTxManager(), so code
 * holding a reference can begin, commit, end and queue work through it. Each call asks
 * getTxManager() afresh, so the target depends on the subclass; TxManager returns itself.
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

public abstract class TxManagerReference {
    /**
     * Every method below dereferences the result, so it must not be null.
     */
    public abstract TxManager getTxManager();
    
    /**
     * Try to force a transaction to begin.  This is a dangerous method using
     * it will destroy any incompleted work in prior queries and transactions.
     */
    public void forceBegin() {
        getTxManager().forceBegin();
    }
    
    public void forceEnd() {
        getTxManager().forceEnd();
    }

    public void close() {
        getTxManager().close();
    }
    
    public boolean begin() {
        return getTxManager().begin();
    }

    public void commit() {
        getTxManager().commit();
    }

    public void end() {
        getTxManager().end();
    }

    public Session getSession() {
        return getTxManager().getSession();
    }
    
    public boolean isActive() {
        return getTxManager().isActive();
    }
    
    public void commitAndBegin() {
        getTxManager().commitAndBegin();
    }
    
    public void queuePreCommitWork(Runnable r) {
        getTxManager().queuePreCommitWork(r);
    }
    
    public void queuePostCommitWork(Runnable r) {
        getTxManager().queuePostCommitWork(r);
    }
    
    public void queueFinallyWork(Runnable r) {
        getTxManager().queueFinallyWork(r);
    }

    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        return getTxManager().getExecutableCriteria(detachedCriteria);
    }
}
