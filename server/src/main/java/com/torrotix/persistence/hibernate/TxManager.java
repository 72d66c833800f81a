/*
 * Keeps one Hibernate session and transaction per thread and lets callers nest begin/end pairs
 * over it. Only the outermost pair opens, commits or rolls back the physical transaction. All
 * state lives in a TxState held in a ThreadLocal, so each thread works on its own copy and no
 * locking is used. The expected sequence is begin(), then work through getSession(), then
 * commit(), and then always end(). After a successful commit, end() closes the session without a
 * rollback because the commit cleared needsRollback. Pre-commit work runs inside the transaction
 * just before the physical commit, post-commit work runs after it in a fresh state, and finally
 * work runs whenever the state is reset.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

/**
 * TxManagerReference supplies the same public methods as forwarders; getTxManager returns this
 * instance, and the overrides here do the actual work.
 */
public class TxManager extends TxManagerReference {
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(TxManager.class);
    
    /**
     * Source of every session opened by begin(); close() closes it for all threads at once.
     */
    private final SessionFactory factory;
    
    /**
     * initialValue gives each thread an empty TxState on its first get(), so no state is ever
     * shared across threads.
     */
    private final ThreadLocal<TxState> state;
    
    /**
     * Mutable per-thread bookkeeping, reached only through the owning thread's ThreadLocal and
     * swapped out wholesale while post-commit work runs.
     */
    static class TxState {
        private TxManagerSessionGuard session;
        private Transaction tx;
        /**
         * 0 when no begin() is open, 1 after the outermost begin(), plus one for each nested
         * begin() not yet ended.
         */
        private int nesting;
        /**
         * True from the physical begin until a successful commit; TxManager.reset(TxState) rolls
         * back only while this is set.
         */
        private boolean needsRollback;
        /**
         * Set while queued pre-commit Runnables run, so that they cannot commit, end or queue more
         * pre-commit work at the outer level.
         */
        private boolean inPreCommitWork;
        /**
         * Filled only at debug level; each Exception captures the stack of a begin, commit or
         * rollback point, and resetAndBugCheck dumps them.
         */
        private List<Exception> eventPoints;
        private List<Runnable> preCommitWork;
        private List<Runnable> postCommitWork;
        private List<Runnable> finallyWork;
        private WeakHashMap<SessionLocal<?>, Object> sessionLocalMap;

        /**
         * Creating an Exception walks the stack, hence the debug guard; entries pile up until
         * reset, clear or swap drops the list.
         */
        void logEventPoint(String msg) {
            if (log.isDebugEnabled()) {
                if (eventPoints == null) {
                    eventPoints = new ArrayList<Exception>();
                }
                eventPoints.add(new Exception(msg));
            }
        }

        void logBeginPoint() {
            logEventPoint("BEGIN POINT");
        }
        
        void logCommitPoint() {
            logEventPoint("COMMIT POINT");
        }

        void logRollbackPoint() {
            logEventPoint("ROLLBACK POINT");
        }

        /**
         * Every field except finallyWork is nulled before Hibernate is touched, so the state is
         * clean even if rollback or close throws. Those errors are swallowed and logged only at
         * debug level. finallyWork is left in place so that doFinallyWork, in the outer finally,
         * can still take and run it.
         */
        void reset() {
            if (log.isDebugEnabled()) {
                log.debug("Resetting TX state");
            }
            
            final TxManagerSessionGuard localSession = session;
            final Transaction localTx = tx;
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            sessionLocalMap = null;
            
            if (log.isDebugEnabled() && preCommitWork != null && !preCommitWork.isEmpty()) {
                log.debug("Discarding pre-commit work that was not executed.");
            }
            preCommitWork = null;

            if (log.isDebugEnabled() && postCommitWork != null && !postCommitWork.isEmpty()) {
                log.debug("Discarding post-commit work that was not executed.");
            }
            postCommitWork = null;
            
            try {
                try {
                    // Rolls back whenever the transaction is still active, whatever needsRollback
                    // says.
                    if (localTx != null && localTx.isActive()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling back TX");
                        }
                        localTx.rollback();
                    }
                    
                }
                finally {
                    // The inner finally makes the session close even when the rollback throws.
                    if (localSession != null && localSession.isOpen()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Closing session");
                        }
                        localSession.close0();
                    }
                }
                
            }
            catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception in reset", e);
                }
            }
            finally {
                doFinallyWork();
            }
        }
        
        /**
         * All four conditions must hold; a state whose session is closed or whose transaction has
         * ended counts as inactive even when its fields are set.
         */
        boolean isActive() {
            return session != null
                && tx != null
                && session.isOpen()
                && tx.isActive();
        }
        
        /**
         * Used where the state is expected to be idle; a still-active transaction is logged as an
         * error, with any recorded event points, and is then forced closed through reset.
         */
        void resetAndBugCheck() {
            if (isActive()) {
                log.error("BUG: TX is active", new Exception("STACKTRACE"));
                if (log.isDebugEnabled()) {
                    log.debug("Forcing TX termination");
                    if (eventPoints != null) {
                        log.debug("TX event points:");
                        for (Exception e : eventPoints) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }
            reset();
        }
        
        /**
         * Null Runnables are ignored; the same Runnable queued twice is kept twice and runs twice.
         */
        void queuePreCommitWork(Runnable r) {
            if (r != null) {
                if (preCommitWork == null) {
                    preCommitWork = new ArrayList<Runnable>();
                }
                preCommitWork.add(r);
                if (log.isDebugEnabled()) {
                    log.debug("Queued pre-commit work: " + r);
                }
            }
        }
        
        void queuePostCommitWork(Runnable r) {
            if (r != null) {
                if (postCommitWork == null) {
                    postCommitWork = new ArrayList<Runnable>();
                }
                postCommitWork.add(r);
                if (log.isDebugEnabled()) {
                    log.debug("Queued post-commit work: " + r);
                }
            }
        }
        
        void queueFinallyWork(Runnable r) {
            if (r != null) {
                if (finallyWork == null) {
                    finallyWork = new ArrayList<Runnable>();
                }
                finallyWork.add(r);
                if (log.isDebugEnabled()) {
                    log.debug("Queued finally work: " + r);
                }
            }
        }
        
        /**
         * The queue is detached and the field nulled before running, so if a Runnable throws, the
         * rest are dropped. Each Runnable must leave nesting as it found it. A Runnable that calls
         * begin() without end() makes this throw and stops the loop.
         */
        void doPreCommitWork() {
            final int originalNesting = nesting;
            inPreCommitWork = true;
            try {
                final List<Runnable> localPreCommitWork = preCommitWork;
                preCommitWork = null;
                if (localPreCommitWork != null) {
                    for (Runnable r : localPreCommitWork) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing pre-commit work: " + r);
                        }
                        r.run();
                        
                        if (originalNesting != nesting) {
                            throw new RuntimeException("BUG: TX nesting level is unbalanced in pre-commit work");
                        }
                    }
                }
            }
            finally {
                inPreCommitWork = false;
            }
        }

        /**
         * Runs after the commit with the committed state parked elsewhere. swap moves this state's
         * fields into temp and temp's empty fields into this. Each Runnable then starts from
         * clear(), may open its own transactions, and resetAndBugCheck closes whatever it leaves
         * open. The final swap restores the caller's session, nesting and queues even when a
         * Runnable throws.
         */
        void doPostCommitWork() {
            final List<Runnable> localPostCommitWork = postCommitWork;
            postCommitWork = null;
            if (localPostCommitWork != null) {
                final TxState temp = new TxState();
                swap(temp);
                try {
                    for (Runnable r : localPostCommitWork) {
                        // Each Runnable starts with an empty state, so its begin() opens a new
                        // session rather than nesting in the committed one.
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing post-commit work: " + r);
                            }
                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                }
                finally {
                    temp.swap(this);
                }
            }
        }
        
        /**
         * Each Runnable runs on a cleared state and is followed by resetAndBugCheck, which runs
         * any finally work it queued in turn. Errors are caught per Runnable, so one failure does
         * not stop the others.
         */
        void doFinallyWork() {
            final List<Runnable> localFinallyWork = finallyWork;
            finallyWork = null;
            if (localFinallyWork != null) {
                for (Runnable r : localFinallyWork) {
                    try {
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing finally work: " + r);
                            }
                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                    catch (Throwable t) {
                        log.error("Error running finally work", t);
                    }
                }
            }
        }
        
        /**
         * Exchanges every field with ts; calling it a second time with the same partner restores
         * both states.
         */
        void swap(TxState ts) {
            final TxManagerSessionGuard localSesion = session;
            final Transaction localTx = tx;
            final int localNesting = nesting;
            final boolean localNeedsRollback = needsRollback;
            final boolean localInPreCommitWork = inPreCommitWork;
            final List<Exception> localEventPoints = eventPoints;
            final List<Runnable> localPreCommitWork = preCommitWork;
            final List<Runnable> localPostCommitWork = postCommitWork;
            final List<Runnable> localFinallyWork = finallyWork;
            final WeakHashMap<SessionLocal<?>, Object> localSessionLocalMap = sessionLocalMap;
            
            session = ts.session;
            tx = ts.tx;
            nesting = ts.nesting;
            needsRollback = ts.needsRollback;
            inPreCommitWork = ts.inPreCommitWork;
            eventPoints = ts.eventPoints;
            preCommitWork = ts.preCommitWork;
            postCommitWork = ts.postCommitWork;
            finallyWork = ts.finallyWork;
            sessionLocalMap = ts.sessionLocalMap;
            
            ts.session = localSesion;
            ts.tx = localTx;
            ts.nesting = localNesting;
            ts.needsRollback = localNeedsRollback;
            ts.inPreCommitWork = localInPreCommitWork;
            ts.eventPoints = localEventPoints;
            ts.preCommitWork = localPreCommitWork;
            ts.postCommitWork = localPostCommitWork;
            ts.finallyWork = localFinallyWork;
            ts.sessionLocalMap = localSessionLocalMap;
        }
        
        /**
         * Drops references without any rollback, close or finally work, unlike reset; the callers
         * here use it only after the fields were reset or swapped away.
         */
        void clear() {
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            preCommitWork = null;
            postCommitWork = null;
            finallyWork = null;
            sessionLocalMap = null;
        }
        
        /**
         * Null until initSessionLocalMap runs; reset, clear and swap all replace it, so entries
         * last only as long as the current session. Weak keys let an entry vanish once its
         * SessionLocal is unreachable.
         */
        Map<SessionLocal<?>, Object> getSessionLocalMap() {
            return sessionLocalMap;
        }
        
        Map<SessionLocal<?>, Object> initSessionLocalMap() {
            if (sessionLocalMap == null) {
                sessionLocalMap = new WeakHashMap<SessionLocal<?>, Object>();
            }
            return sessionLocalMap;
        }
        
        /**
         * Needs only an open session, not an active transaction.
         */
        boolean isSessionLocalStorageActive() {
            return session != null && session.isOpen();
        }
    }

    /**
     * A null factory fails here rather than at the first begin().
     */
    public TxManager(SessionFactory factory) {
        if (factory == null) {
            throw new NullPointerException();
        }
        this.factory = factory;
        this.state = new ThreadLocal<TxState>() {
            protected TxState initialValue() {
                return new TxState();
            }
        };
    }
    
    public void close() {
        factory.close();
    }

    /**
     * Returns true only when this call opened the session and the physical transaction; a nested
     * call just increments nesting and returns false. Example: on an idle thread, begin() gives
     * nesting 1 and returns true; a second begin() gives nesting 2 and returns false. The database
     * sees a commit only once commit() runs at nesting 1.
     */
    public boolean begin() {
        final TxState ts = state.get();
        ts.logBeginPoint();
        
        final boolean result;
        if (!ts.isActive()) {
            // An inactive state with a leftover session, transaction or count means an earlier
            // pair never reached end(); it is cleaned up before throwing.
            if (ts.session != null || ts.tx != null || ts.nesting != 0) {
                reset(ts);
                throw new RuntimeException("BUG: TX state is not clean");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning TX");
            }

            if (log.isDebugEnabled()) {
                log.debug("Opening new session");
            }
            ts.session = new TxManagerSessionGuard(this, factory.openSession());
            if (!ts.session.isOpen()) {
                reset(ts);
                throw new RuntimeException("New session not open");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Getting current transaction");
            }
            ts.tx = ts.session.getTransaction0();

            // A freshly opened session must not already carry an active transaction.
            if (ts.tx.isActive()) {
                reset(ts);
                throw new RuntimeException("BUG: TX already active");
            }
            
            boolean ok = false;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Beginning physical TX");
                }
                // nesting and needsRollback are set before tx.begin(), so a failed begin is undone
                // in full by ts.reset() in the finally.
                ts.nesting = 1;
                ts.needsRollback = true;
                ts.tx.begin();
                ok = true;
            }
            finally {
                if (!ok) {
                    ts.reset();
                }
            }
            result = true;
        }
        else if (ts.nesting > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Beginning nested TX");
            }
            ++ts.nesting;
            result = false;
        }
        else {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }
        return result;
    }

    /**
     * Drops whatever this thread had open, rolling back an active transaction and logging it as a
     * bug, then starts a new outermost transaction.
     */
    public void forceBegin() {
    	TxState ts = state.get();
    	if(ts.inPreCommitWork) {
    		throw new RuntimeException("Cannot modify transaction state in pre-commit work");
    	}
    	state.get().resetAndBugCheck();
        begin();
    }
    
    /**
     * Only a commit at nesting 1 reaches the database; inner commits return after the checks. A
     * commit at nesting 1 from inside pre-commit work is refused, because that would re-enter
     * doFinalCommit for the transaction already being committed.
     */
    public void commit() {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        if (ts.inPreCommitWork && ts.nesting <= 1) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        if (ts.nesting <= 0) {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }
        
        ts.logCommitPoint();

        if (ts.nesting == 1) {
            doFinalCommit();
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping commit: in nested TX");
        }
    }

    /**
     * Pre-commit work runs while the transaction is still open, so its changes join the commit.
     * needsRollback is cleared only after tx.commit() returns, so a failed commit still leaves
     * end() to roll back. The session stays open at nesting 1 until end().
     */
    protected void doFinalCommit() {
        TxState ts = state.get();

        ts.doPreCommitWork();
        
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        ts.tx.commit();
        if (log.isDebugEnabled()) {
            log.debug("TX committed without error");
        }
        
        ts.needsRollback = false;

        ts.doPostCommitWork();
    }

    /**
     * Must follow every begin(), including one that committed; the session is closed when the
     * count returns to 0.
     */
    public void end() {
        doEnd(false);
    }
    
    /**
     * Collapses any nesting to 0 and resets; the following resetAndBugCheck runs on the
     * already-reset state.
     */
    public void forceEnd() {
        doEnd(true);
        state.get().resetAndBugCheck();
    }

    public Session getSession() {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        return ts.session;
    }
    
    public boolean isActive() {
        TxState ts = state.get();
        return ts.isActive();
    }

    /**
     * Commits and starts a new physical transaction on the same session without changing nesting,
     * so, unlike commit(), it commits even when called from a nested level. The order is
     * pre-commit work, commit, post-commit work, then a new transaction. It is refused from inside
     * pre-commit work at any nesting level.
     */
    public void commitAndBegin() {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Committing and beginning TX");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        ts.doPreCommitWork();
        
        ts.logCommitPoint();
        ts.tx.commit();
        ts.needsRollback = false;
        
        ts.doPostCommitWork();
        
        if (log.isDebugEnabled()) {
            log.debug("Getting current transaction");
        }
        ts.tx = ts.session.getTransaction0();
        if (ts.tx.isActive()) {
            throw new RuntimeException("BUG: TX already active");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Beginning physical TX");
        }
        ts.logBeginPoint();
        // needsRollback is set again before begin, so an end() without a later commit rolls this
        // new transaction back.
        ts.needsRollback = true;
        ts.tx.begin();
    }
    
    /**
     * Runs at the next outermost commit or commitAndBegin; if the transaction ends without a
     * commit, reset discards it.
     */
    public void queuePreCommitWork(Runnable r) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot queue pre-commit work in pre-commit work");
        }
        ts.queuePreCommitWork(r);
    }
    
    /**
     * Allowed even from pre-commit work; runs after the next successful commit and is discarded on
     * rollback.
     */
    public void queuePostCommitWork(Runnable r) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        ts.queuePostCommitWork(r);
    }
    
    /**
     * Needs only a begun count, not an active transaction; the work runs when the state is reset,
     * after either a commit or a rollback.
     */
    public void queueFinallyWork(Runnable r) {
        TxState ts = state.get();
        if (ts.nesting <= 0) {
            throw new RuntimeException("TX not begun");
        }
        ts.queueFinallyWork(r);
    }

    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        return ts.session.getExecutableCriteria0(detachedCriteria);
    }
    
    @Override
    public TxManager getTxManager() {
        return this;
    }

    /**
     * Gives package code direct access to this thread's state, including its session-local map.
     */
    TxState getTxState() {
        return state.get();
    }

    /**
     * Lowers nesting by one, or sets it straight to 0 when forced or unbalanced, and resets only
     * at 0. Example: at nesting 2, end() gives 1 and skips the rollback; a second end() gives 0
     * and resets, rolling back unless a commit cleared needsRollback. An unpaired end() at nesting
     * 0 logs an error and still resets.
     */
    private void doEnd(boolean forced) {
        final TxState ts = state.get();
        if (ts.inPreCommitWork && forced) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        
        ts.logRollbackPoint();
        
        if (forced) {
            if (ts.nesting != 1) {
                log.error("BUG: forceEnd() not paired with begin()", new Exception("STACKTRACE"));
            }
            ts.nesting = 0;
        }
        else {
            // In pre-commit work, an end() that would reach 0 resets the transaction that is being
            // committed, so it is logged as a bug.
            if (ts.inPreCommitWork && ts.nesting <= 1) {
                log.error("BUG: end() not paired with begin() in pre-commit work", new Exception("STACKTRACE"));
                ts.nesting = 0;
            }
            else if (ts.nesting <= 0) {
                log.error("BUG: end() not paired with begin()", new Exception("STACKTRACE"));
                ts.nesting = 0;
            }
            else {
                --ts.nesting;
            }
        }
        if (ts.nesting == 0) {
            reset(ts);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping rollback: in nested TX");
        }
    }

    /**
     * Rolls back only while needsRollback is set. A rollback error is logged and swallowed, and
     * the state reset, session close and finally work always follow.
     */
    private void reset(TxState ts) {
        try {
            if (ts.needsRollback && ts.tx != null && ts.tx.isActive()) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Rolling back TX");
                    }
                    ts.tx.rollback();
                }
                catch (Throwable t) {
                    log.error("Exception in rollback", t);
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Skipping rollback: not required");
            }
        }
        finally {
            ts.reset();
        }
    }
}
