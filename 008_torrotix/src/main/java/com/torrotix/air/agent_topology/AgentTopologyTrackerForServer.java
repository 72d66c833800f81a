/*
 * Records, in database tables shared by several servers, which agents, relays and other servers
 * this server is connected to, and forwards each connect or disconnect to the registered listeners
 * once its transaction has committed. Disconnect handling deletes this server's rows and then
 * queries every remaining path to the agent, so listeners only hear about agents that are no
 * longer reachable from here. Most disconnect writes go through retry, which repeats a failing
 * transaction with randomized, doubling sleeps. A daemon SynchronizerThread runs a caller-supplied
 * Synchronizer, and a timer row shared by all servers, updated with a conditional update and then
 * a row lock, lets one server at a time run a periodic synchronization.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.agent_topology.domain.HATimer;
import com.torrotix.air.agent_topology.domain.Relay2Agent;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.Exceptions;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;

public class AgentTopologyTrackerForServer extends AbstractAgentTopologyTrackerForServer {
    private static final Logger log = Logger.getLogger(AgentTopologyTrackerForServer.class);
    
    /**
     * Total number of attempts retry makes, the first included. The counter is decremented before
     * each attempt, so the twentieth failure is rethrown after at most nineteen sleeps.
     */
    static final int MAX_TRIES = 20;

    /**
     * Name of the system property read once, in the constructor, with Integer.getInteger; it caps
     * the doubled sleep limit between retries, in milliseconds.
     */
    static final String MAX_RETRY_SLEEP_KEY =
        AgentTopologyTrackerForServer.class.getName() + ".maxRetrySleep";

    static final int MAX_RETRY_SLEEP_DEFAULT = 16000;

    /**
     * System property giving the sleep limit, in milliseconds, after the first failure and again
     * whenever a randomized sleep comes out as zero.
     */
    static final String FIRST_RETRY_SLEEP_KEY =
        AgentTopologyTrackerForServer.class.getName() + ".firstRetrySleep";

    static final int FIRST_RETRY_SLEEP_DEFAULT = 1000;
    
    /**
     * Primary key of the single HATimer row. Every tracker uses this same id, so all servers
     * compete for, and lock, one row.
     */
    static final UUID timerId = UUID.fromString("0e49e80c-664a-4577-8bfe-65495669b171");
    
    /**
     * Orders agent events by agent id, so a disconnect batch is processed in the same row order
     * whichever server or thread handles it.
     */
    static final Comparator<AgentEvent> agentEventComparator =
        new Comparator<AgentEvent>() {
            @Override
            public int compare(AgentEvent x, AgentEvent y) {
                return x.agentId.compareTo(y.agentId);
            }
        };
    
    /**
     * Orders relay agent events by server id, then relay id, then agent id. A null server id sorts
     * before any non-null one, so events carried without a server come first.
     */
    static final Comparator<RelayAgentEvent> relayAgentEventComparator =
        new Comparator<RelayAgentEvent>() {
            @Override
            public int compare(RelayAgentEvent x, RelayAgentEvent y) {
                int cmp = compare(x.serverId, y.serverId);
                if (cmp != 0) {
                    return cmp;
                }
                
                cmp = x.relayId.compareTo(y.relayId);
                if (cmp != 0) {
                    return cmp;
                }
                
                return x.agentId.compareTo(y.agentId);
            }
            
            // Null-tolerant server id comparison: two nulls are equal, and null is less than any
            // id, so ServerId.compareTo is only ever called on two non-null values.
            int compare(ServerId x, ServerId y) {
                if (x == null && y == null) {
                    return 0;
                }
                else if (x == null) {
                    return -1;
                }
                else if (y == null) {
                    return 1;
                }
                else {
                    return x.compareTo(y);
                }
            }
        };
    
    /**
     * Transaction manager shared by every method here and handed to the synchronizer thread; each
     * operation brackets its session work with begin, commit and end.
     */
    private final TxManager txman;
    private final ServerId serverId;
    private final ListenerHelper listeners;
    /**
     * Source of jitter for retry sleeps. It is locked in randomizeSleepDuration because retry can
     * run on several caller threads at once.
     */
    private final Random sleepRandom;
    /**
     * Read once in the constructor from FIRST_RETRY_SLEEP_KEY, falling back to 1000 ms when the
     * property is absent.
     */
    private final int firstRetrySleep;
    private final int maxRetrySleep;

    
    /**
     * Work run periodically, or on request, by the synchronization thread.
     */
    public interface Synchronizer {
        void synchronize(TxManager txman);
    }
    
    /**
     * Static nested class, so the thread holds no reference to the tracker, and the tracker can
     * still become unreachable and be finalized while the thread keeps running.
     */
    private static class SynchronizerThread extends Thread {
        /**
         * Wall-clock time 30 seconds after construction; no synchronization is run before it,
         * whether triggered by the period or requested.
         */
        private final long startupBlockDeadline;
        private final TxManager txman;
        private final long period;
        private final Synchronizer synchronizer;
        private final Object lock;
        /**
         * Start time of the current wait; it is reset at the top of each outer loop pass, so each
         * period is counted from when the previous pass ended, not from a fixed schedule.
         */
        private long lastRun;
        /**
         * Set by synchronizeNow and cleared by the thread under lock; while it is set, loop()
         * returns false and the wait ends at once.
         */
        private boolean runNow;
        private boolean shutdown;
        
        SynchronizerThread(TxManager txman, long period, Synchronizer synchronizer) {
            this.lock = new Object();
            this.startupBlockDeadline = System.currentTimeMillis() + 30000L;
            this.txman = txman;
            this.period = period;
            this.synchronizer = synchronizer;
            this.setName(AgentTopologyTrackerForServer.class.getSimpleName() + "-SynchronizerThread");
            this.setDaemon(true);
        }
        
        @Override
        public void run() {
            try {
                for (;;) {
                    boolean isRunNow = false;
                    
                    synchronized (lock) {
                        lastRun = System.currentTimeMillis();
                        // Waits in a loop because wait can return early, through a notify or
                        // spuriously. The time left is recomputed on each pass, e.g. period 60000
                        // and 45000 ms already gone gives a wait of 15000.
                        while (true) {
                            long delta = System.currentTimeMillis() - lastRun;
                            // Ends the wait when the period has elapsed or when loop() reports a
                            // pending request or shutdown; a request made before the wait started
                            // is therefore seen without waiting.
                            if (delta < period && loop()) {
                                long sleep = period - delta;
                                if (sleep <= 0) {
                                    break;
                                }
                                // Releases lock while sleeping, which is what lets synchronizeNow
                                // and shutdown take it, set their flag and notify.
                                lock.wait(sleep);
                            }
                            else {
                                break;
                            }
                        }
                        
                        /*
                         * Sample and clear the request flag inside the lock so that a request
                         * made after this point is not lost.
                         */
                        isRunNow = runNow;
                        // Clearing the flag here means several requests made during one wait or
                        // one run are folded into a single run.
                        runNow = false;
                    }
                    
                    // Checked after a request is taken, so a shutdown wins even when an immediate
                    // run was also requested.
                    if (shutdown) {
                        if (log.isDebugEnabled()) {
                            log.debug("Synchronizer shut down");
                        }
                        
                        break;
                    }
                    
                    /*
                     * Don't synchronize until the startup delay has expired.
                     */
                    long now = System.currentTimeMillis();
                    // A discarded event here, including an immediate request, is not kept;
                    // continue resets lastRun, so the next attempt waits a full period unless
                    // another request arrives.
                    if (now < startupBlockDeadline) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                "Discarding synchronization event: " +
                                    "startup delay not expired: now=%d expires=%d",
                                now,
                                startupBlockDeadline));
                        }
                        // Skips to the next wait, so a request made during the startup delay never
                        // runs.
                        continue;
                    }
                    
                    
                    /*
                     * Through the HA timer, only the server that successfully updates the
                     * value gets to run the synchronizer.
                     * 
                     * Immediately requested synchronization is NOT managed by the HA timer.
                     * Therefore, isRunNow=true is always allowed through this guard.
                     */
                    if (isRunNow || isTimerFiredLogged()) {
                        // Any failure inside the run, including one from the synchronizer, is
                        // logged and swallowed so the thread carries on with its next period.
                        try {
                            boolean didSynchronize = false;
                            long start = System.currentTimeMillis();
                            txman.begin();
                            try {
                                /*
                                 * Check again after locking the timer row. Another server may
                                 * have synchronized while this one waited for the lock.
                                 */
                                long firedBeforeLocking = getFiredWithoutLocking();
                                // LockOptions.UPGRADE asks Hibernate for a pessimistic write lock
                                // on the timer row, so servers reaching this point at once are
                                // serialized on that row until commit.
                                HATimer timer = lockHATimer();
                                // A fired value larger than the one read before locking means
                                // another server committed a run while this one waited on the
                                // lock; e.g. 1000 read, 1500 found under the lock, and the event
                                // is discarded.
                                if (timer.getFired() <= firedBeforeLocking) {
                                    if (log.isDebugEnabled()) {
                                        if (isRunNow) {
                                            log.debug("Synchronizer running. Cause: immediate execution requested");
                                        }
                                        else {
                                            log.debug("Synchronizer running. Cause: timer fired");
                                        }
                                    }
                                    
                                    // The synchronizer gets the same transaction manager and runs
                                    // inside the transaction that holds the timer lock, so its
                                    // work commits together with the timer change below.
                                    synchronizer.synchronize(txman);
                                    didSynchronize = true;
                                    // Called inside the locked transaction after the synchronizer
                                    // returns, so if synchronize throws, fire is not reached and
                                    // nothing is committed.
                                    timer.fire();
                                }
                                else if (log.isDebugEnabled()) {
                                    log.debug("Discarding synchronization event: " +
                                        "another server synchronized during lock wait");
                                }
                                txman.commit();
                            }
                            finally {
                                txman.end();
                            }
                            
                            long duration = System.currentTimeMillis() - start;
                            // With trace logging off, the duration measured above is not reported
                            // and the loop goes straight to its next wait.
                            if (!log.isTraceEnabled()) {
                                continue;
                            }
                            
                            if (didSynchronize) {
                                log.trace("Synchronization took " + duration);
                            }
                            else {
                                log.trace("Synchronization lock wait took " + duration);
                            }
                        }
                        catch (Throwable t) {
                            log.error("Synchronizer error", t);
                        }
                    }
                    else if (log.isDebugEnabled()) {
                        log.debug("Discarding synchronization event: timer already fired on another server");
                    }
                }
            }
            catch (InterruptedException e) {}
        }
        
        /**
         * Called by the tracker under syncThreadLock; it only sets the flag and wakes the thread,
         * and the actual run happens on the synchronizer thread.
         */
        void synchronizeNow() {
            synchronized (lock) {
                runNow = true;
                lock.notify();
                if (log.isDebugEnabled()) {
                    log.debug("Synchronized thread signaled for immediate execution");
                }
            }
        }
        
        /**
         * Sets the flag and wakes the thread; the thread exits at its next check, so a
         * synchronization already running is allowed to finish first.
         */
        void shutdown() {
            synchronized (lock) {
                shutdown = true;
                lock.notify();
                if (log.isDebugEnabled()) {
                    log.debug("Synchronizer shutting down");
                }
            }
        }
        
        /**
         * Must be called with lock held, because runNow and shutdown are only read and written
         * under it.
         */
        private boolean loop() {
            assert Thread.holdsLock(lock);
            
            return !runNow && !shutdown;
        }
        
        /**
         * Loads the timer row through the current transaction's session with a row lock; it must
         * be called between begin and end.
         */
        private HATimer lockHATimer() {
            return (HATimer)txman.getSession().get(HATimer.class, timerId, LockOptions.UPGRADE);
        }
        
        /**
         * Like isTimerFired, but logs an error and reports not fired, so the thread keeps running.
         */
        private boolean isTimerFiredLogged() {
            try {
                return isTimerFired();
            }
            catch (RuntimeException e) {
                log.error("Synchronizer timer error", e);
                return false;
            }
        }
        
        /**
         * Reads the timer's fired value without a lock inside the current transaction, giving the
         * baseline that is compared with the locked value; no matching row gives 0.
         */
        private long getFiredWithoutLocking() {
            Query q = txman.getSession().createQuery(
                "select " +
                "  t.fired " +
                "from " +
                "  HATimer t " +
                "where " +
                "  t.id = :id"
                );
            q.setParameter("id", timerId);
            Number fired = (Number)q.uniqueResult();
            if (fired == null) {
                return 0;
            }
            else {
                return fired.longValue();
            }
        }
        
        /**
         * Tries to claim the current period on behalf of this server by moving the shared timer
         * forward in a short forced transaction of its own; it returns true only when this
         * server's update changed the row and committed.
         */
        private boolean isTimerFired() {
            /*
             * Whether the HA timer was updated is only known after commit, so the
             * post-commit work records it here.
             */
            boolean[] fired = new boolean[1];
            
            // forceBegin and forceEnd bracket a transaction of its own, so the claim is committed
            // before the later begin that locks the row.
            txman.forceBegin();
            try {
                /*
                 * Number of rows updated, read by the post-commit work.
                 */
                final int[] updates = new int[1];
                // The work only runs after a successful commit, so a rolled-back update never
                // reports the timer as fired.
                txman.queuePostCommitWork(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (updates[0] != 0) {
                                fired[0] = true;
                            }
                        }
                    });
                
                /*
                 * The timer is only updated once the period has passed since it last fired,
                 * so servers don't update it, and compete for it, needlessly.
                 */
                Query q = txman.getSession().createQuery(
                    "update " +
                    "  HATimer t " +
                    "set " +
                    "  t.fired = :now " +
                    "where " +
                    "  t.id = :id and " +
                    "  :now > t.fired + :period"
                    );
                q.setParameter("id", timerId);
                // The database condition only lets one update through per period: with period
                // 60000 and fired 1000000, now 1050000 matches no row, while now 1070000 sets
                // fired to 1070000, and a second server running later in that period matches
                // nothing.
                q.setLong("now", System.currentTimeMillis());
                q.setLong("period", period);
                // executeUpdate returns the number of rows changed, 0 or 1 here since the id is a
                // primary key; the value is stored for the post-commit work to read.
                updates[0] = q.executeUpdate();
                
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
            
            // Stays false when the update matched no row or the commit did not run the post-commit
            // work.
            return fired[0];
        }
    }
    
    /**
     * An operation retry may run more than once, so it must start its own transaction and build
     * its working state afresh on each call.
     */
    interface RetryableOperation<T> {
        T run() throws Exception;
    }
    
    /*
     * This stuff helps ensure exactly one synchronization thread.
     */
    private final Object syncThreadLock = new Object();
    /**
     * Set once by runSynchronizer and never cleared, so it stays non-null after doClose shuts the
     * thread down.
     */
    private SynchronizerThread syncThread;
    
    /*
     * This object provides no functionality other than, through finalization, to shutdown
     * the synchronization thread when its enclosing tracker is unused and on its way out.
     */
    @SuppressWarnings("unused")
    private Object syncThreadReaper;
    
    /**
     * Retry sleep settings are read from system properties here, so changing those properties
     * later does not affect this instance.
     */
    public AgentTopologyTrackerForServer(TxManager txman, ServerId serverId) {
        Check.nonNull(txman);
        Check.nonNull(serverId);
        this.txman = txman;
        this.serverId = serverId;
        this.listeners = new ListenerHelper();
        this.sleepRandom = new Random();
        
        this.firstRetrySleep =
            Integer.getInteger(FIRST_RETRY_SLEEP_KEY, FIRST_RETRY_SLEEP_DEFAULT);
        
        this.maxRetrySleep =
            Integer.getInteger(MAX_RETRY_SLEEP_KEY, MAX_RETRY_SLEEP_DEFAULT);
        
        if (log.isDebugEnabled()) {
            log.debug("Using serverId=" + serverId);
        }
    }
    
    public ServerId getServerId() {
        return serverId;
    }
    
    public void addListener(Object listener) {
        listeners.addListener(listener);
    }
    
    /**
     * Deletes every row whose fromServerId is this server from all four link tables in one
     * transaction. Relay2Agent rows with a null fromServerId are not matched by the equality test
     * and stay.
     */
    public void removeRecords() {
        txman.begin();
        try {
            Session session = txman.getSession();
            
            if (log.isDebugEnabled()) {
                log.debug("Deleting records for server " + serverId);
            }
            
            Query q = session.createQuery(
                "delete from Server2Server where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                "delete from Server2Agent where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                "delete from Server2Relay where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                "delete from         Relay2Agent " +
                "where        fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    @Override
    public void agentConnect(final AgentEvent event) {
        Check.nonNull(event);
        agentConnectBatch(Collections.singleton(event));
    }
    
    @Override
    public void agentConnectBatch(Collection<AgentEvent> batch) {
        Check.allNonNull(batch);
        if (log.isDebugEnabled()) {
            log.debug("Begin agent connect batch");
        }
        
        txman.begin();
        try {
            for (AgentEvent e : batch) {
                doAgentConnect(e);
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        if (log.isDebugEnabled()) {
            log.debug("End agent connect batch");
        }
        
        // Listeners are notified only after the transaction has ended, and not for an empty batch,
        // although an empty batch still opens and commits a transaction.
        if (!batch.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Sending agent connect batch to listeners");
            }
            listeners.agentConnectBatch(batch);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Discarding empty agent connect batch");
        }
    }
    
    @Override
    public void agentDisconnect(final AgentEvent event) {
        Check.nonNull(event);
        agentDisconnectBatch(Collections.singleton(event));
    }
    
    @Override
    public void agentDisconnectBatch(final Collection<AgentEvent> batch) {
        Check.allNonNull(batch);
        if (log.isDebugEnabled()) {
            log.debug("Begin agent disconnect batch");
        }
        
        List<AgentEvent> filteredEvents =
            retry(new RetryableOperation<List<AgentEvent>>() {
                @Override
                public List<AgentEvent> run() throws Exception {
                    // The copy is made inside run, so each retry starts from the full caller
                    // batch, not from a list some of whose events a failed attempt had already
                    // removed.
                    List<AgentEvent> sorted = new ArrayList<AgentEvent>(batch);
                    if (sorted.size() > 1) {
                        Collections.sort(sorted, agentEventComparator);
                    }
                    
                    txman.begin();
                    try {
                        for (Iterator<AgentEvent> i = sorted.iterator(); i.hasNext();) {
                            AgentEvent e = i.next();
                            // True means isConnected still found a path to the agent after the
                            // delete, so the event is dropped from the list passed to listeners.
                            if (doAgentDisconnect(e)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Filtering disconnect event for connected agent: " + e);
                                }
                                // Iterator.remove is used because the list is changed while it is
                                // being iterated; removing through the list itself would throw
                                // ConcurrentModificationException.
                                i.remove();
                            }
                        }
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                    
                    return sorted;
                }
            });
        
        if (log.isDebugEnabled()) {
            log.debug("End agent disconnect batch");
        }
        
        // Listeners see the agent-id-sorted list, not the caller's original order or collection.
        if (!filteredEvents.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Sending agent disconnect batch to listeners");
            }
            listeners.agentDisconnectBatch(filteredEvents);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Discarding empty agent disconnect batch");
        }
    }
    
    @Override
    public void relayAgentConnect(final RelayAgentEvent event) {
        Check.nonNull(event);
        relayAgentConnectBatch(Collections.singleton(event));
    }
    
    @Override
    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch) {
        Check.allNonNull(batch);
        if (log.isDebugEnabled()) {
            log.debug("Begin relay agent connect batch");
        }
        
        txman.begin();
        try {
            for (RelayAgentEvent e : batch) {
                doRelayAgentConnect(e);
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        if (log.isDebugEnabled()) {
            log.debug("End relay agent connect batch");
        }
        
        if (!batch.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Sending relay agent connect batch to listeners");
            }
            listeners.relayAgentConnectBatch(batch);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Discarding empty relay agent connect batch");
        }
    }
    
    @Override
    public void relayAgentDisconnect(final RelayAgentEvent event) {
        Check.nonNull(event);
        relayAgentDisconnectBatch(Collections.singleton(event));
    }
    
    @Override
    public void relayAgentDisconnectBatch(final Collection<RelayAgentEvent> batch) {
        Check.allNonNull(batch);
        if (log.isDebugEnabled()) {
            log.debug("Begin relay agent disconnect batch");
        }
        
        List<RelayAgentEvent> filteredEvents =
            retry(new RetryableOperation<List<RelayAgentEvent>>() {
                @Override
                public List<RelayAgentEvent> run() throws Exception {
                    List<RelayAgentEvent> sorted = new ArrayList<RelayAgentEvent>(batch);
                    // Unlike the agent batch, this sorts even single-event lists; the comparator
                    // tolerates null server ids.
                    Collections.sort(sorted, relayAgentEventComparator);
                    
                    txman.begin();
                    try {
                        for (Iterator<RelayAgentEvent> i = sorted.iterator(); i.hasNext();) {
                            RelayAgentEvent e = i.next();
                            if (doRelayAgentDisconnect(e)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Filtering disconnect event for connected relay agent: " + e);
                                }
                                i.remove();
                            }
                        }
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                    
                    return sorted;
                }
            });
        
        if (log.isDebugEnabled()) {
            log.debug("End relay agent disconnect batch");
        }
        
        if (!filteredEvents.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Sending relay agent disconnect batch to listeners");
            }
            listeners.relayAgentDisconnectBatch(filteredEvents);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Discarding empty relay agent disconnect batch");
        }
    }
    
    @Override
    public void relayConnect(final RelayEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Relay connect: " + event);
        }
        
        retry(new RetryableOperation<Void>() {
            @Override
            public Void run() throws Exception {
                txman.begin();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Adding server2relay record: %s->%s",
                            serverId, event.relayId));
                    }
                    
                    Session session = txman.getSession();
                    // session.save queues an insert of a new Server2Relay row. If the transaction
                    // fails the whole operation is retried and the insert is attempted again.
                    session.save(new Server2Relay(serverId, event.relayId));
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Removing stale relay2agent records: null->%s->*",
                            event.relayId));
                    }
                    
                    /*
                     * Whenever a relay connects, remove its relay agent records
                     * where fromServerId is null; they are stale.
                     */
                    Query q = session.createQuery(
                        "delete from " +
                        "  Relay2Agent " +
                        "where " +
                        "  fromServerId is null " +
                        "  and fromRelayId = :fromRelayId");
                    // Removes rows of this relay only; null-server rows belonging to other relays
                    // are left alone.
                    q.setParameter("fromRelayId", event.relayId);
                    q.executeUpdate();
                    
                    txman.commit();
                }
                finally {
                    txman.end();
                }
                
                return null;
            }
        });
        
        // Reached only if retry returned, that is after a committed attempt; a permanent failure
        // throws before listeners are called.
        listeners.relayConnect(event);
    }
    
    @Override
    public void relayDisconnect(final RelayEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Relay disconnect: " + event);
        }
        
        retry(new RetryableOperation<Void>() {
            @Override
            public Void run() throws Exception {
                txman.begin();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Removing server2relay records: %s->%s",
                            serverId, event.relayId));
                    }
                    
                    Session session = txman.getSession();
                    Query q = session.createQuery(
                        "delete from         Server2Relay " +
                        "where        fromServerId = :fromServerId " +
                        "  and        toRelayId = :toRelayId");
                    q.setParameter("fromServerId", serverId);
                    q.setParameter("toRelayId", event.relayId);
                    q.executeUpdate();
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Removing relay2agent records: %s->%s->*",
                            serverId, event.relayId));
                    }
                    
                    // Only rows whose fromServerId is this server are matched, so the relay's
                    // null-server rows and rows owned by other servers stay.
                    q = session.createQuery(
                        "delete from         Relay2Agent " +
                        "where        fromServerId = :fromServerId " +
                        "  and        fromRelayId = :fromRelayId");
                    q.setParameter("fromServerId", serverId);
                    q.setParameter("fromRelayId", event.relayId);
                    q.executeUpdate();
                    
                    txman.commit();
                }
                finally {
                    txman.end();
                }
                
                return null;
            }
        });
        
        listeners.relayDisconnect(event);
    }
    
    @Override
    public void serverConnect(final ServerEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Server connect: " + event);
        }
        
        // An event naming this same server is ignored: no row is written and listeners are not
        // called.
        if (!serverId.equals(event.serverId)) {
            txman.begin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Adding server2server record: %s->%s",
                        serverId, event.serverId));
                }
                txman.getSession().save(new Server2Server(serverId, event.serverId));
                txman.commit();
            }
            finally {
                txman.end();
            }
            
            listeners.serverConnect(event);
        }
        else if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Discarding self-connect event: %s->%s",
                serverId, event.serverId));
        }
    }
    
    @Override
    public void serverDisconnect(final ServerEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Server disconnect: " + event);
        }
        
        if (!serverId.equals(event.serverId)) {
            retry(new RetryableOperation<Void>() {
                @Override
                public Void run() throws Exception {
                    txman.begin();
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                "Removing server2server records: %s->%s",
                                serverId, event.serverId));
                        }
                        
                        Query q = txman.getSession().createQuery(
                            "delete from         Server2Server " +
                            "where        fromServerId = :fromServerId " +
                            "  and        toServerId = :toServerId");
                        q.setParameter("fromServerId", serverId);
                        q.setParameter("toServerId", event.serverId);
                        q.executeUpdate();
                        
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                    
                    return null;
                }
            });
            
            listeners.serverDisconnect(event);
        }
        else if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Discarding self-disconnect event: %s->%s",
                serverId, event.serverId));
        }
    }
    
    /**
     * Starts the single synchronizer thread for this tracker; period must be positive and is the
     * wait in milliseconds between timer checks.
     */
    public void runSynchronizer(long period, Synchronizer sync) {
        Check.positive(period);
        Check.nonNull(sync);
        
        synchronized (syncThreadLock) {
            // Throws on a second call, and also after doClose, because syncThread is never reset
            // to null.
            if (syncThread != null) {
                throw new IllegalStateException("Synchronizer running");
            }
            
            syncThread = new SynchronizerThread(txman, period, sync);
            // Anonymous inner object that holds a reference to this tracker; when the tracker and
            // this object become unreachable together, finalize asks the thread to stop.
            syncThreadReaper = new Object() {
                @Override
                protected void finalize() {
                    // Reads the tracker's syncThread field, which was assigned before this object
                    // was created.
                    syncThread.shutdown();
                }
            };
            
            syncThread.start();
        }
    }
    
    /**
     * Only signals the thread; the run happens later on that thread and still waits for the
     * startup delay and the timer row lock.
     */
    public void synchronizeNow() {
        if (log.isDebugEnabled()) {
            log.debug("Immediate synchronization requested");
        }
        synchronized (syncThreadLock) {
            if (syncThread == null) {
                throw new IllegalStateException("Synchronizer not running");
            }
            
            // Done under syncThreadLock so the running check and the signal refer to the same
            // thread.
            syncThread.synchronizeNow();
        }
    }
    
    @Override
    protected void doClose() {
        synchronized (syncThreadLock) {
            if (syncThread != null) {
                syncThread.shutdown();
            }
        }
    }
    
    @Override
    protected Logger getLogger() {
        return log;
    }
    
    <T> T retry(RetryableOperation<T> ro) {
        // Zero means no sleep before the first attempt; after a failure it holds the randomized
        // delay slept before the next attempt.
        int sleep = 0;
        int tries = MAX_TRIES;
        for (;;) {
            // Decremented before each attempt: the first attempt leaves 19, and the twentieth
            // leaves 0, whose failure is final.
            --tries;
            try {
                if (sleep > 0) {
                    // A sleep of exactly 0, possible after randomization, skips the sleep and
                    // makes the next failure restart from firstRetrySleep.
                    Thread.sleep(sleep);
                }
                return ro.run();
            }
            catch (Throwable t) {
                // Throwable is caught, so an Error or an InterruptedException from the sleep also
                // counts as a failed attempt.
                if (tries > 0) {
                    if (sleep == 0) {
                        sleep = firstRetrySleep;
                    }
                    else {
                        // The doubling starts from the randomized value, not the previous limit:
                        // with defaults, 1000 randomized to 600 gives a limit of 1200, randomized
                        // e.g. to 900, then a limit of 1800, up to 16000 at most.
                        sleep = Math.min(2 * sleep, maxRetrySleep);
                    }
                    // Picks a value from 0 up to the limit exclusive, so servers failing at the
                    // same moment don't retry in lockstep.
                    sleep = randomizeSleepDuration(sleep);
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Error in repeated operation; retrying in %dms", sleep),
                            t);
                    }
                }
                else {
                    log.error("Permanent failure in repeated operation; throwing exception");
                    // After the final failed attempt the caught throwable is handed to
                    // Exceptions.throwIt; the AssertionError after it gives the method a way to
                    // end without a return.
                    Exceptions.throwIt(t);
                    throw new AssertionError();
                }
            }
        }
    }
    
    /**
     * Returns true when any recorded path still leads from this server to the agent; the
     * disconnect methods call it after deleting rows to decide whether to pass an event on to
     * listeners.
     */
    boolean isConnected(AgentId agentId) {
        /*
         * Looks in the database for any path from this server to the agent:
         * directly, through another server, through a relay, or through
         * another server and a relay.
         */
        txman.begin();
        try {
            // The query selects the timer row's id as a fixed one-row anchor and keeps it only
            // when an exists clause matches, so the result is that id or nothing; if the timer row
            // is absent the result is always false.
            Query q = txman.getSession().createQuery(
                "select " +
                "  timer.id " +
                "from " +
                "  HATimer timer " +
                "where " +
                "  timer.id = :timerId " +
                "  and (" +
                "    exists (" +
                "      select " +
                "        s2a.id " +
                "      from " +
                "        Server2Agent s2a " +
                "      where " +
                "        s2a.fromServerId = :fromServerId " +
                "        and s2a.toAgentId = :toAgentId" +
                "    )" +
                "    or exists (" +
                "      select " +
                "        s2a.id " +
                "      from " +
                "        Server2Server s2s, Server2Agent s2a " +
                "      where " +
                "        s2s.toServerId = s2a.fromServerId " +
                "        and s2s.fromServerId = :fromServerId " +
                "        and s2a.toAgentId = :toAgentId" +
                "    )" +
                "    or exists (" +
                "      select " +
                "        r2a.id " +
                "      from " +
                "        Server2Relay s2r, Relay2Agent r2a " +
                "      where " +
                "        s2r.toRelayId = r2a.fromRelayId " +
                "        and s2r.fromServerId = :fromServerId " +
                "        and (r2a.fromServerId = :fromServerId or r2a.fromServerId is null) " +
                "        and r2a.toAgentId = :toAgentId" +
                "    )" +
                "    or exists (" +
                "      select " +
                "        r2a.id " +
                "      from " +
                "        Server2Server s2s, Server2Relay s2r, Relay2Agent r2a " +
                "      where " +
                "        s2s.toServerId = s2r.fromServerId " +
                "        and s2r.toRelayId = r2a.fromRelayId " +
                "        and (s2r.fromServerId = r2a.fromServerId or r2a.fromServerId is null) " +
                "        and s2s.fromServerId = :fromServerId " +
                "        and r2a.toAgentId = :toAgentId" +
                "    )" +
                ")");
            // The same fromServerId parameter is used in every clause, so both direct and two-hop
            // paths start at this server.
            q.setParameter("timerId", timerId);
            q.setParameter("fromServerId", serverId);
            q.setParameter("toAgentId", agentId);
            // uniqueResult returns null when no row matches, which is read as not connected.
            boolean connected = q.uniqueResult() != null;
            
            txman.commit();
            return connected;
        }
        finally {
            txman.end();
        }
    }

    /**
     * Runs for each event inside agentConnectBatch's outer begin and commit, using a begin, commit
     * and end of its own around a single save.
     */
    private void doAgentConnect(final AgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Agent connect: " + event);
        }
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Adding server2agent record: %s->%s",
                    serverId, event.agentId));
            }
            txman.getSession().save(new Server2Agent(serverId, event.agentId));
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Returns true if the agent is still reachable after this server's direct row is removed. The
     * disconnect batch wraps this in its own retry, so a failing attempt can be repeated at both
     * levels.
     */
    private boolean doAgentDisconnect(final AgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect: " + event);
        }
        
        return retry(new RetryableOperation<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                txman.begin();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Removing server2agent records: %s->%s",
                            serverId, event.agentId));
                    }
                    Query q = txman.getSession().createQuery(
                        "delete from         Server2Agent " +
                        "where        fromServerId = :fromServerId " +
                        "  and        toAgentId = :toAgentId");
                    q.setParameter("fromServerId", serverId);
                    q.setParameter("toAgentId", event.agentId);
                    q.executeUpdate();
                    
                    // Runs after the delete in the same attempt, so the direct path just removed
                    // is not what makes this true; a true result comes from some other path.
                    boolean connected = isConnected(event.agentId);
                    
                    txman.commit();
                    return connected;
                }
                finally {
                    txman.end();
                }
            }
        });
    }

    /**
     * Stores the server id the event carries, possibly null; such null rows are cleared when the
     * relay next connects.
     */
    private void doRelayAgentConnect(final RelayAgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect: " + event);
        }
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Adding relay2agent record: %s->%s->%s",
                    event.serverId, event.relayId, event.agentId));
            }
            
            txman.getSession().save(new Relay2Agent(event.serverId, event.relayId, event.agentId));
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Deletes the one relay agent row named by the event and reports whether the agent is still
     * reachable, with the same retry and result as doAgentDisconnect.
     */
    private boolean doRelayAgentDisconnect(final RelayAgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect: " + event);
        }
        
        return retry(new RetryableOperation<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                txman.begin();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Removing relay2agent records: %s->%s->%s",
                            event.serverId, event.relayId, event.agentId));
                    }
                    
                    Session session = txman.getSession();
                    
                    /*
                     * Relay agent records may have a null fromServerId; match it
                     * the same way the event carries it.
                     */
                    String hql =
                        "delete from " +
                        "  Relay2Agent " +
                        "where " +
                        "  fromRelayId = :fromRelayId " +
                        "  and toAgentId = :toAgentId";
                    // In HQL, as in SQL, an equality test against a null parameter matches no row,
                    // so a null server id needs an is null clause and no bound parameter.
                    if (event.serverId != null) {
                        hql += " and fromServerId = :fromServerId";
                    }
                    else {
                        hql += " and fromServerId is null";
                    }
                    Query q = session.createQuery(hql);
                    q.setParameter("fromRelayId", event.relayId);
                    q.setParameter("toAgentId", event.agentId);
                    if (event.serverId != null) {
                        q.setParameter("fromServerId", event.serverId);
                    }
                    q.executeUpdate();
                    
                    // Checked after the delete, so true means a path other than the row just
                    // deleted still leads to the agent.
                    boolean connected = isConnected(event.agentId);
                    
                    txman.commit();
                    return connected;
                }
                finally {
                    txman.end();
                }
            }
        });
    }

    @Override
    public void relayInfo(RelayInfoEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Sending relay info to listeners");
        }
        listeners.relayInfo(event);
    }

    /**
     * Returns a uniform value in 0 to sleepLimit - 1, e.g. 0 to 999 for a limit of 1000; a limit
     * of zero or below is returned unchanged, since nextInt would throw for it.
     */
    private int randomizeSleepDuration(int sleepLimit) {
        if (sleepLimit <= 0) {
            return sleepLimit;
        }
        else {
            // Callers of retry on different threads share this Random, so each draw is made while
            // holding its monitor.
            synchronized (sleepRandom) {
                return sleepRandom.nextInt(sleepLimit);
            }
        }
    }
}
