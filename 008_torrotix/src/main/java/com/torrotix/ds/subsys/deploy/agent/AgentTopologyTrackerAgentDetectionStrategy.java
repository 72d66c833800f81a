/*
 * Turns agent-topology tracker events and a periodic database reconciliation into agent and relay
 * status changes. Agent callbacks forward connects and disconnects to the AgentManager, with the
 * relay endpoint ID for relay-attached agents and null for agents attached directly. Relay
 * callbacks open a transaction as the system user to mark Relay rows online or offline, create
 * them, or refresh their details. start hands doSynchronize to the tracker's synchronizer, which
 * compares the topology link tables reachable from this server with stored statuses, signals the
 * manager for agents whose status is out of step, sets relay statuses directly, and then stamps
 * last-contact times. The manager is injected separately and may be null, in which case the agent
 * callbacks drop their events.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_topology.AgentListener;
import com.torrotix.air.agent_topology.AgentTopologyTrackerForServer;
import com.torrotix.air.agent_topology.RelayAgentListener;
import com.torrotix.air.agent_topology.RelayInfo;
import com.torrotix.air.agent_topology.RelayListener;
import com.torrotix.air.agent_topology.RelayNetworkInterface;
import com.torrotix.air.agent_topology.ServerListener;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Implementation of com.torrotix.air.agent_mgr.AgentDetectionStrategy backed by the com.torrotix.air.agent_topology package code.
 * This implementation extends the com.torrotix.air.agent_mgr.AgentDetectionStrategy interface by specifying the same interfaces
 * used in the com.torrotix.air.agent_topology code so that Relay and Agent information can be relayed back to the UrbanDeploy
 * persistence layer.
 */
public class AgentTopologyTrackerAgentDetectionStrategy implements AgentDetectionStrategy, AgentListener,
        RelayAgentListener, RelayListener, ServerListener {
    private static final Logger log = Logger.getLogger(AgentTopologyTrackerAgentDetectionStrategy.class);
    /**
     * System property that start reads to override the synchronizer period, which is passed to
     * runSynchronizer in the same unit as SYNC_PERIOD_DEFAULT.
     */
    private static final String SYNC_PERIOD_KEY =
            AgentTopologyTrackerAgentDetectionStrategy.class.getName() + ".syncPeriod";
    private static final long SYNC_PERIOD_DEFAULT = 15000L;

    /**
     * Source of the listener events and of the server ID that every sync query binds as
     * fromServerId. It also runs the periodic synchronizer and is closed by stop.
     */
    private final AgentTopologyTrackerForServer tracker;
    /**
     * Volatile so that a manager set on one thread is seen by callbacks on other threads. Each
     * callback copies it into a local once, so its null check and its call use the same reference
     * even if setAgentManager runs in between.
     */
    private volatile AgentManager manager;

    /**
     * An enumeration of the relay event types handled by this strategy class.
     */
    public static enum RelayEventType {
        RelayEvent,
        RelayInfoEvent
    }

    public AgentTopologyTrackerAgentDetectionStrategy(AgentTopologyTrackerForServer tracker) {
        Check.nonNull(tracker);
        this.tracker = tracker;
    }

    /**
     * Sets the AgentManager referenced by this strategy so that its callback interface can be signalled with
     * connect and disconnect events.
     * @param manager The AgentManager.
     */
    @Override
    public void setAgentManager(AgentManager manager) {
        // Accepts null. Agent callbacks that run while it is null log the event and return, and
        // the lost connect or disconnect is only reflected by a later synchronization pass.
        this.manager = manager;
    }

    /**
     * Starts the strategy by running the periodic synchronizer on the tracker.
     */
    @Override
    public synchronized void start() {
        // Long.getLong returns the default when the property is absent or is not a number. For
        // example, unset gives 15000, "abc" gives 15000, "30000" gives 30000, and "0" or "-5" pass
        // this step but are replaced by 15000 below.
        long period = Long.getLong(SYNC_PERIOD_KEY, SYNC_PERIOD_DEFAULT);
        if (period <= 0) {
            // Invalid value, revert to default.
            period = SYNC_PERIOD_DEFAULT;
        }

        // The anonymous Synchronizer is the only caller of doSynchronize here. It receives the
        // TxManager chosen by the tracker, and the queries run on that manager's session.
        tracker.runSynchronizer(period, new AgentTopologyTrackerForServer.Synchronizer() {
            @Override
            public void synchronize(TxManager txman) {
                doSynchronize(txman);
            }
        });
    }

    /**
     * Stops the strategy by closing the tracker.
     */
    @Override
    public synchronized void stop() {
        tracker.close();
    }

    /* => ServerListener */

    /**
     * {@inheritDoc}
     */
    @Override
    public void serverConnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server connect event: synchronzing now: " + event);
        }
        // A server joining or leaving changes which agents and relays are reachable through
        // server-to-server links, so this requests a full reconciliation instead of updating
        // single rows.
        tracker.synchronizeNow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serverDisconnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server disconnect event: synchronzing now: " + event);
        }
        tracker.synchronizeNow();
    }

    /* => RelayListener */

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayConnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay connect event: ignoring: " + event);
        }

        // Listener callbacks get their own transaction from UDTxManagerLookup instead of a
        // TxManager passed in. end is in the outer finally, so it runs even when setting the user
        // or handling the event throws.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Persistence work runs as the system user. The inner finally clears the user to null,
            // not to any earlier value, before the transaction ends.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                handleRelayEvent(event);
                // handleRelayEvent catches its own exceptions, so commit is reached even when the
                // lookup or the create failed and the returned relay is null.
                txman.commit();
            } finally {
                UserLookup.setUser(null);
            }
        } finally {
            txman.end();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayDisconnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay disconnect event: synchronizing now: " + event);
        }
        // Reconciliation is requested before the row update below. The row for the relay that went
        // away is then marked OFFLINE directly in a separate transaction.
        tracker.synchronizeNow();

        // Set the offline relay status in the db.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                RelayFactory relayFactory = FactoryLookup.getRelayFactory();
                // Relays are looked up by endpoint ID. When no row exists nothing changes, but the
                // empty transaction is still committed.
                Relay relay = relayFactory.getRelay(event.getRelayId().getEndpointId());
                if (relay != null) {
                    relay.setStatus(Relay.RelayStatus.OFFLINE);
                    relay.setLastContact();
                }
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.end();
        }
    }

    /* => RelayAgentListener */

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayAgentConnect(RelayAgentEvent event) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent connect event: ignoring: no manager: " + event);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect event: signalling manager: " + event);
        }
        // The first argument is the relay endpoint ID, because this agent reached the server
        // through a relay.
        manager.agentConnected(event.getRelayId().getEndpointId(), event.getAgentId().getEndpointId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayAgentDisconnect(RelayAgentEvent event) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent disconnect event: ignoring: no manager: " + event);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect event: signalling manager: " + event);
        }
        manager.agentDisconnected(event.getRelayId().getEndpointId(), event.getAgentId().getEndpointId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent connect batch: ignoring: no manager: " + batch.size());
                for (RelayAgentEvent e : batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect batch: signalling manager: " + batch.size());
        }
        // Each event in the batch becomes its own agentConnected call, in the collection's
        // iteration order, with no deduplication. An empty batch signals nothing.
        for (RelayAgentEvent e : batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            manager.agentConnected(e.getRelayId().getEndpointId(), e.getAgentId().getEndpointId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent disconnect batch: ignoring: no manager: " + batch.size());
                for (RelayAgentEvent e : batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect batch: signalling manager: " + batch.size());
        }
        for (RelayAgentEvent e : batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            // Each event in the batch is signalled separately with its relay endpoint ID,
            // mirroring the connect batch.
            manager.agentDisconnected(e.getRelayId().getEndpointId(), e.getAgentId().getEndpointId());
        }
    }

    /* => AgentListener */

    /**
     * {@inheritDoc}
     */
    @Override
    public void agentConnect(AgentEvent event) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent connect event: ignoring: no manager: " + event);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Agent connect event: signalling manager: " + event);
        }
        // A null relay ID marks an agent connected directly to a server and not through a relay.
        manager.agentConnected(null, event.getAgentId().getEndpointId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void agentDisconnect(AgentEvent event) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent disconnect event: ignoring: no manager: " + event);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect event: signalling manager: " + event);
        }
        manager.agentDisconnected(null, event.getAgentId().getEndpointId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void agentConnectBatch(Collection<AgentEvent> batch) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent connect batch: ignoring: no manager: " + batch.size());
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Agent connect batch: signalling manager: " + batch.size());
        }
        for (AgentEvent e : batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            // As with the single event, each batched direct agent is reported with a null relay
            // ID.
            manager.agentConnected(null, e.getAgentId().getEndpointId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void agentDisconnectBatch(Collection<AgentEvent> batch) {
        AgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent disconnect batch: ignoring: no manager: " + batch.size());
                for (AgentEvent e : batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect batch: signalling manager: " + batch.size());
        }
        for (AgentEvent e : batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            manager.agentDisconnected(null, e.getAgentId().getEndpointId());
        }
    }

    /**
     * Synchronizes TorroTix Deploy's info on connected agents and relays with
     * AgentListener and RelayListener callbacks.
     * <br>
     * This uses joins on the topology tables to figure out which agents and relays are connected and disconnected.
     * <br>
     * Logic for finding disconnected agents:
     * <ul>
     * <li>Find agents that are directly connected to the server.</li>
     * <li>Find agents connected to other servers.</li>
     * <li>Find agents that are connected directly to other servers.</li>
     * </ul>
     * Connected relays:
     * <ul>
     * <li>A relay that is connected to the server.</li>
     * <li>A relay connected to another server.</li>
     * </ul>
     * Logic for syncing connected agents:
     * <ul>
     * <li>Find the agents list for connected relays</li>
     * </ul>
     * @param txman the transaction manager whose session runs the queries
     */
    void doSynchronize(TxManager txman) {
        // Performs no begin or commit itself. All five steps share the transaction and session of
        // the txman passed in by the synchronizer callback.
        if (log.isDebugEnabled()) {
            log.debug("Synchronizing agent statuses");
        }

        /* Disconnect all agents that are not offline but not
         * reachable from this server. */
        syncDisconnectedAgents(txman);

        /* Connect all agents that are reachable from this server and
         * marked as offline. */
        syncConnectedAgents(txman);

        // Relays are reconciled after agents. Each pair runs disconnect before connect, and the
        // two selections are disjoint because one takes rows not OFFLINE that are unreachable and
        // the other takes reachable rows that are OFFLINE. The contact-time update then runs last,
        // after both relay steps.
        syncDisconnectedRelays(txman);
        syncConnectedRelays(txman);

        // Update the last contact time for all online relays.
        updateOnlineRelaysContactTime(txman);
    }

    /**
     * Signals the manager with agentDisconnected for every agent stored as not OFFLINE whose
     * endpoint ID appears on none of the four reachability paths. The relay ID stored on the agent
     * row is passed along.
     */
    private void syncDisconnectedAgents(TxManager txman) {
        // Select all agents that are not offline and not reachable
        // (disconnected) from this server.

        // The hibernate session must be used because this query references
        // tables that are not mapped.
        Query q = txman.getSession()
                .createSQLQuery(
                        "select   s2a.to_agent_id from     top_server2agent s2a where     s2a.from_server_id = :fromServerId union all select     s2a.to_agent_id from     top_server2server s2s,     top_server2agent s2a where     s2s.to_server_id = s2a.from_server_id and s2s.from_server_id = :fromServerId union all select     r2a.to_agent_id from     top_server2relay s2r,     top_relay2agent r2a where     s2r.to_relay_id = r2a.from_relay_id and (         r2a.from_server_id = :fromServerId     or  r2a.from_server_id is null) and s2r.from_server_id = :fromServerId union all select     r2a.to_agent_id from     top_server2server s2s,     top_server2relay s2r,     top_relay2agent r2a where     s2s.to_server_id = s2r.from_server_id and s2r.to_relay_id = r2a.from_relay_id and (         s2r.from_server_id = r2a.from_server_id     or  r2a.from_server_id is null) and s2s.from_server_id = :fromServerId ");
        // A single named parameter binds every :fromServerId occurrence in the union. The four
        // branches are: agents linked directly to this server; agents linked to servers this
        // server links to; agents behind this server's relays whose link row names this server or
        // no server; and agents behind the relays of linked servers.
        q.setParameter("fromServerId", tracker.getServerId());
        // UNION ALL keeps duplicates, and this set removes them. For example, an agent both linked
        // directly and behind a relay appears twice in the result but counts once.
        Set<String> synced = new HashSet<String>();
        // Endpoint IDs of all agents reachable from this server
        Set<String> connectedEndpointIdSet = new HashSet<String>(q.list());

        // HQL on the mapped Agent entity returns rows of [relayId, endpointId]. Agents with a null
        // endpoint ID are left out, so they are never compared against the reachability set.
        Query agentQuery = txman.getSession().createQuery("select relayId, endpointId from Agent where status != :offline and endpointId is not null");
        agentQuery.setParameter("offline", Agent.AgentStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<Object[]> notOfflineAgentToRelayList = agentQuery.list();
        for (Object[] pair : notOfflineAgentToRelayList) {
            String endpointId = (String) pair[1];
            String relayId = (String) pair[0];
            // An agent is treated as disconnected only when no path from this server reaches its
            // endpoint ID. If the union result is empty, every agent that is not OFFLINE is
            // signalled.
            if (!connectedEndpointIdSet.contains(endpointId)) {
                // Deduplicates on endpoint ID. If two Agent rows share endpoint E1 with relays R1
                // and R2, only the first row returned is signalled, carrying its relay ID.
                if (synced.add(endpointId)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Syncing disconnected agent with manager: relayId=%s, endpointId=%s", relayId, endpointId));
                    }
                    // Reads the manager field directly, without the null check or local copy used
                    // by the listener callbacks.
                    manager.agentDisconnected(relayId, endpointId);
                }
            }
        }
    }

    /**
     * Finds agents stored as OFFLINE that are reachable from this server and reports them as
     * connected. The four queries mirror the four branches of the disconnect union, with an exists
     * clause that limits each one to agents whose status is OFFLINE.
     */
    private void syncConnectedAgents(TxManager txman) {
        // This query must use objects so the criteria are used in the SQL.
        Query server2agent = txman.getSession()
                .createQuery(
                        "select"
                        + "   s2a.toAgentId"
                        + " from"
                        + "   Server2Agent s2a"
                        + " where"
                        + "   s2a.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "       Agent a"
                        + "     where"
                        + "       a.endpointId = s2a.toAgentId"
                        + "       and a.status = :offline)");
        // Second branch: agents linked to a server that this server links to.
        Query server2server2agent = txman.getSession()
                .createQuery(
                        "select"
                        + "   s2a.toAgentId"
                        + " from"
                        + "   Server2Server s2s, Server2Agent s2a"
                        + " where"
                        + "   s2s.toServerId = s2a.fromServerId"
                        + "   and s2s.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "        Agent a"
                        + "     where"
                        + "        a.endpointId = s2a.toAgentId"
                        + "        and a.status = :offline)");
        // Third branch: agents behind relays linked to this server. The relay-to-agent row must
        // name this server or no server, and the query also returns the relay ID so the manager
        // learns the route.
        Query server2relay2agent = txman.getSession()
                .createQuery(
                        "select"
                        + "   r2a.fromRelayId, r2a.toAgentId"
                        + " from"
                        + "   Server2Relay s2r, Relay2Agent r2a"
                        + " where"
                        + "   s2r.toRelayId = r2a.fromRelayId"
                        + "   and (r2a.fromServerId = :fromServerId or r2a.fromServerId is null)"
                        + "   and s2r.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "        Agent a"
                        + "     where"
                        + "        a.endpointId = r2a.toAgentId"
                        + "        and a.status = :offline)");
        // Fourth branch: agents behind relays of linked servers. The relay-to-agent row must name
        // the same server that owns the relay link, or no server.
        Query server2server2relay2agent = txman.getSession()
                .createQuery(
                        "select"
                        + "   r2a.fromRelayId, r2a.toAgentId"
                        + " from"
                        + "   Server2Server s2s, Server2Relay s2r, Relay2Agent r2a"
                        + " where"
                        + "   s2s.toServerId = s2r.fromServerId"
                        + "   and s2r.toRelayId = r2a.fromRelayId"
                        + "   and (s2r.fromServerId = r2a.fromServerId or r2a.fromServerId is null)"
                        + "   and s2s.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "        Agent a"
                        + "     where"
                        + "        a.endpointId = r2a.toAgentId"
                        + "        and a.status = :offline)");

        // One set is shared by all four passes, so earlier passes win. An agent reachable both
        // directly and through a relay is reported with a null relay ID, because the direct
        // queries run first.
        Set<AgentId> synced = new HashSet<AgentId>();
        syncConnectedAgentsViaServer(txman, synced, server2agent);
        syncConnectedAgentsViaServer(txman, synced, server2server2agent);
        syncConnectedAgentsViaRelay(txman, synced, server2relay2agent);
        syncConnectedAgentsViaRelay(txman, synced, server2server2relay2agent);
    }

    /**
     * Each query returns AgentId values, and each new one is reported with a null relay ID because
     * these paths have no relay in them.
     */
    private void syncConnectedAgentsViaServer(TxManager txman, Set<AgentId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Agent.AgentStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<AgentId> agentIds = q.list();
        for (AgentId agentId : agentIds) {
            if (synced.add(agentId)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Syncing connected agent with manager: relayId=%s, endpointId=%s", null, agentId));
                }
                // A UDAgentManager gets its four-argument overload with the flags false and true.
                // Any other manager receives the plain two-argument call.
                if (manager instanceof UDAgentManager) {
                    ((UDAgentManager) manager).agentConnected(null, agentId.getEndpointId(), false, true);
                } else {
                    manager.agentConnected(null, agentId.getEndpointId());
                }
            }
        }
    }

    /**
     * Rows arrive as [RelayId, AgentId] in the order selected by the relay queries. The relay's
     * endpoint ID is passed with the agent's.
     */
    private void syncConnectedAgentsViaRelay(TxManager txman, Set<AgentId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Agent.AgentStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<Object[]> pairs = q.list();
        for (Object[] pair : pairs) {
            RelayId relayId = (RelayId) pair[0];
            AgentId agentId = (AgentId) pair[1];
            // The set is shared with the direct passes, so an agent already reported there is
            // skipped here.
            if (synced.add(agentId)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Syncing connected agent with manager: relayId=%s, endpointId=%s", relayId, agentId));
                }
                if (manager instanceof UDAgentManager) {
                    ((UDAgentManager) manager).agentConnected(relayId.getEndpointId(), agentId.getEndpointId(), false, true);
                } else {
                    manager.agentConnected(relayId.getEndpointId(), agentId.getEndpointId());
                }
            }
        }
    }

    /**
     * Handles relay details reported by the tracker using the same transaction and system-user
     * pattern as relayConnect.
     */
    @Override
    public void relayInfo(RelayInfoEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay info event: " + event);
        }

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Commits only when a relay came back. handleRelayInfoEvent returns null on any
                // exception, so a failed create or update is not committed before end runs.
                if (handleRelayInfoEvent(event) != null) {
                    txman.commit();
                }
            } finally {
                UserLookup.setUser(null);
            }
        } finally {
            txman.end();
        }
    }

    /**
     * Attempts to retrieve a com.torrotix.ds.subsys.deploy.relay.Relay from the persistence layer using the endpoint
     * ID provided in the RelayEvent. If found, it is marked online. If not found, a new persistence layer relay is
     * created from default relay info.
     * @param event A AgentTopologyTracker RelayEvent object.
     */
    private Relay handleRelayEvent(RelayEvent event) {
        // Marks a known relay ONLINE and updates its last contact time. An unknown endpoint gets a
        // new row built from placeholder info. Exceptions are logged and swallowed, and the caller
        // commits regardless.
        Relay relay = null;
        try {
            String endpointId = event.getRelayId().getEndpointId();
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            relay = relayFactory.getRelay(endpointId);
            if (relay != null) {
                relay.setStatus(Relay.RelayStatus.ONLINE);
                relay.setLastContact();
            }
            else {
                List<RelayNetworkInterface> networkInterfaceList = new ArrayList<RelayNetworkInterface>();
                // The placeholder's first field is "Relay_" followed by the endpoint ID, for
                // example "Relay_r7" for endpoint r7. The network interface list passed in is
                // empty.
                RelayInfo defaultRelayInfo = new RelayInfo("Relay_"+endpointId, "< 6.2.1", "UNKNOWN", "UNKNOWN", -1, networkInterfaceList);
                relay = createRelayFromRelayInfo(endpointId, defaultRelayInfo);
            }
        } catch (Exception e) {
            // Only the exception is logged. The result is null if getRelay or an earlier step
            // failed, or the fetched relay if a later setter failed.
            log.error(e);
        }
        return relay;
    }

    /**
     * Attempts to retrieve a com.torrotix.ds.subsys.deploy.relay.Relay from the persistence layer using the endpoint
     * ID provided in the RelayInfoEvent. If not found, attempt to create a new persistence layer relay.
     * @param event A AgentTopologyTracker RelayInfoEvent object.
     */
    private Relay handleRelayInfoEvent(RelayInfoEvent event) {
        // Unlike handleRelayEvent, this copies the reported RelayInfo onto an existing row before
        // marking it ONLINE. Unknown endpoints are created from the reported info, not from
        // placeholders.
        Relay relay = null;
        try {
            String endpointId = event.getRelayId().getEndpointId();
            RelayInfo relayInfo = event.getRelayInfo();
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            relay = relayFactory.getRelay(endpointId);
            if (relay == null) {
                relay = createRelayFromRelayInfo(endpointId, relayInfo);
            }
            else {
                updateRelayFromRelayInfo(relay, relayInfo);
                relay.setStatus(Relay.RelayStatus.ONLINE);
                relay.setLastContact();
            }
        } catch (Exception e) {
            log.error(e);
            // Null signals failure to relayInfo, which then skips the commit.
            relay = null;
        }
        return relay;
    }

    /**
     * New relays are always created with status ONLINE. The endpoint ID is passed separately, and
     * the network interfaces held in RelayInfo are not passed to createRelay.
     */
    private Relay createRelayFromRelayInfo(String endpointId, RelayInfo relayInfo) {
        RelayFactory relayFactory = FactoryLookup.getRelayFactory();
        String name = relayInfo.getName();
        String version = relayInfo.getVersion();
        String hostname = relayInfo.getHostname();
        String relayHostname = relayInfo.getHostIpAddress();
        int jmsPort = relayInfo.getJmsPort();
        Relay result = relayFactory.createRelay(endpointId, name, version, Relay.RelayStatus.ONLINE, hostname, relayHostname, jmsPort);
        return result;
    }

    /**
     * Overwrites name, version, hostname, host address and JMS port with the reported values, even
     * when they are empty. Status and last contact are left for the caller to set.
     */
    private Relay updateRelayFromRelayInfo(Relay relay, RelayInfo relayInfo) {
        String name = relayInfo.getName();
        String version = relayInfo.getVersion();
        String hostname = relayInfo.getHostname();
        String relayHostname = relayInfo.getHostIpAddress();
        int jmsPort = relayInfo.getJmsPort();
        relay.setName(name);
        relay.setRelayVerison(version);
        relay.setHostname(hostname);
        relay.setRelayHostname(relayHostname);
        relay.setJmsPort(jmsPort);
        return relay;
    }

    /**
     * A single bulk HQL update sets one shared timestamp on every ONLINE relay instead of loading
     * each entity.
     */
    private void updateOnlineRelaysContactTime(TxManager txman) {
        Query query = txman.getSession().createQuery("update Relay set lastContact = :currtime where status = :status");
        // The time is in epoch milliseconds from the server clock, and one value is used for all
        // rows in this pass.
        query.setParameter("currtime", System.currentTimeMillis());
        query.setParameter("status", Relay.RelayStatus.ONLINE);
        // The update count is used only for logging.
        int result = query.executeUpdate();
        if (log.isDebugEnabled()) {
            log.debug("Updated Relay lastContact timestamps for online relays, update result: "+result);
        }
    }

    /**
     * Marks OFFLINE every relay not already OFFLINE whose endpoint ID has no link from this server
     * and none from any server this server links to. Relays with a null endpoint ID are never
     * selected.
     */
    private void syncDisconnectedRelays(TxManager txman) {
        Query q = txman.getSession()
                .createQuery(
                        "select"
                        + "   r.id, r.endpointId"
                        + " from Relay r"
                        + "   where r.status != :offline"
                        + "   and r.endpointId is not null"
                        + "   and not exists ("
                        + "     select"
                        + "       s2r.toRelayId"
                        + "     from"
                        + "       Server2Relay s2r"
                        + "     where"
                        + "       r.endpointId = s2r.toRelayId"
                        + "       and s2r.fromServerId = :fromServerId)"
                        + "   and not exists ("
                        + "     select"
                        + "       s2r.toRelayId"
                        + "     from"
                        + "       Server2Server s2s, Server2Relay s2r"
                        + "     where"
                        + "       r.endpointId = s2r.toRelayId"
                        + "       and s2s.toServerId = s2r.fromServerId"
                        + "       and s2s.fromServerId = :fromServerId)");
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Relay.RelayStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<Object[]> pairs = q.list();
        // With no candidates the factory lookup and the user switch are skipped entirely.
        if(!pairs.isEmpty()) {
            Set<UUID> synced = new HashSet<UUID>();
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            // Inside the synchronizer the thread may already carry a user, so that user is saved
            // here and restored in the finally block instead of being cleared.
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (Object[] pair : pairs) {
                    UUID relayUuid = (UUID)pair[0];
                    String relayEndpointId = (String)pair[1];
                    // Deduplicates on the row UUID, because the query returns one row per relay
                    // entity.
                    if (synced.add(relayUuid)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Syncing disconnected relay: relayId=%s, endpointId=%s", relayUuid.toString(), relayEndpointId));
                        }
                        try {
                            // Looked up by UUID, not by endpoint ID. Any failure, including a
                            // missing row, is logged with both IDs, and the loop goes on to the
                            // next relay.
                            Relay relay = relayFactory.getRelay(relayUuid);
                            relay.setStatus(Relay.RelayStatus.OFFLINE);
                        } catch (Exception e) {
                            log.error(String.format("Exception setting relay status to \"offline\", UUID: %s, Endpoint ID: %s, %s", relayUuid, relayEndpointId, e.getMessage()), e);
                        }
                    }
                }
            } finally {
                UserLookup.setUser(currentUser);
            }
        }
    }

    /**
     * Marks reachable OFFLINE relays ONLINE, covering relays linked to this server and relays
     * linked to servers this server links to.
     */
    private void syncConnectedRelays(TxManager txman) {
        // This query must use objects so the criteria are used in the SQL.
        Query server2relay = txman.getSession()
                .createQuery(
                        "select"
                        + "   s2r.toRelayId"
                        + " from"
                        + "   Server2Relay s2r"
                        + " where"
                        + "   s2r.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "       Relay r"
                        + "     where"
                        + "       r.endpointId = s2r.toRelayId"
                        + "       and r.status = :offline)");

        // Second path: relays linked from a server that this server links to.
        Query server2server2relay = txman.getSession()
                .createQuery(
                        "select"
                        + "   s2r.toRelayId"
                        + " from"
                        + "   Server2Server s2s, Server2Relay s2r"
                        + " where"
                        + "   s2s.toServerId = s2r.fromServerId"
                        + "   and s2s.fromServerId = :fromServerId"
                        + "   and exists ("
                        + "     from"
                        + "        Relay r"
                        + "     where"
                        + "        r.endpointId = s2r.toRelayId"
                        + "        and r.status = :offline)");

        // Shared across both passes, so a relay reachable both ways is updated only once, in the
        // direct pass.
        Set<RelayId> synced = new HashSet<RelayId>();
        syncConnectedRelaysViaServer(txman, synced, server2relay);
        syncConnectedRelaysViaServer(txman, synced, server2server2relay);
    }

    /**
     * Sets each new relay to ONLINE and refreshes its last contact time. It uses the same user
     * save-and-restore and per-relay error handling as syncDisconnectedRelays.
     */
    private void syncConnectedRelaysViaServer(TxManager txman, Set<RelayId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Relay.RelayStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<RelayId> relayIds = q.list();
        if(!relayIds.isEmpty()) {
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (RelayId relayId : relayIds) {
                    if (synced.add(relayId)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Syncing connected relay with manager: relayId=%s", relayId));
                        }
                        try {
                            // Looked up by the endpoint ID of the RelayId. A failure for one relay
                            // is logged and does not stop the remaining relays.
                            Relay relay = relayFactory.getRelay(relayId.getEndpointId());
                            relay.setStatus(Relay.RelayStatus.ONLINE);
                            relay.setLastContact();
                        } catch (Exception e) {
                            log.error(String.format("Exception setting relay status to \"online\", Endpoint ID: %s, %s", relayId.getEndpointId(), e.getMessage()), e);
                        }
                    }
                }
            } finally {
                UserLookup.setUser(currentUser);
            }
        }
    }
}
