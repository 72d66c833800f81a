/*
 * Keeps an in-memory EndpointState of agent statuses inside an AtomicState, seeded from every
 * stored agent when constructed and kept in step afterwards by a persistent factory listener that
 * reacts to stored and deleted agents. Every change goes through endpointState.update with a
 * StateUpdate that builds the next state from the old one. Event sending and logging that belong
 * to a change are queued with AtomicState.addPostUpdateAction instead of being run inside
 * newVersion. The query methods read one snapshot, keep statuses whose configured, ignored, online
 * and version flags match the request, and return their endpoints; most of them shuffle and then
 * sort the statuses first. Marking an agent online is handed to AgentControl along with the shared
 * endpointState.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.integration.origami.commons.util.atomicstate.PostUpdateAction;
import com.torrotix.integration.origami.commons.util.atomicstate.StateUpdate;
import com.torrotix.ubuild.UBuildRuntimeException;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.EventService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides information about and control of existing agents
 */
public class AgentManagerServer extends AgentManager {

    private static final Logger log = Logger.getLogger(AgentManagerServer.class);

    /**
     * Static, so it is shared by all instances: each construction overwrites it, and shutdown
     * removes only the listener held at that moment.
     */
    private static PersistentFactoryEventListener factoryEventListener = null;

    /** The full endpoint state (use atomic updates) */
    private final AtomicState<EndpointState> endpointState = new AtomicState<EndpointState>(
        new EndpointState());

    /** The comparator for paring agent statuses */
    private Comparator<AgentStatus> agentStatusComparator =
            Collections.reverseOrder(new ThroughputComparator());


    /**
     * Create an agent manager service
     */
    protected AgentManagerServer() {
        try {
            AgentFactory factory = AgentFactory.getInstance();
            UnitOfWork uow = UnitOfWork.getCurrent();

            // All agents are restored and the unit of work committed before any status is built,
            // so the loop below works on loaded objects only.
            Agent[] agentArray = factory.restoreAll();
            uow.commit();

            // Each agent gets its status through the same addAgent path the listener uses, then is
            // evicted so the current unit of work stops tracking it.
            for (int i = 0; i < agentArray.length; i++) {
                addAgent(agentArray[i]);
                // detach the agent from the unit of work
                uow.evict(agentArray[i]);
            }

            // Created only after the initial load. Stores of Agent objects, including subclasses
            // because isAssignableFrom is used, go to addAgent, and deletes go to removeAgent;
            // other persistent types are ignored.
            factoryEventListener = new PersistentFactoryEventListener() {
                @Override
                public void persistentStored(PersistentFactoryEvent event)
                        throws Exception {
                    Persistent p = event.getPersistent();
                    if (Agent.class.isAssignableFrom(p.getClass())) {
                        Agent agent = (Agent) p;
                        addAgent(agent);
                    }
                }

                @Override
                public void persistentDeleted(PersistentFactoryEvent event)
                        throws Exception {
                    Persistent p = event.getPersistent();
                    if (Agent.class.isAssignableFrom(p.getClass())) {
                        Agent agent = (Agent) p;
                        removeAgent(agent);
                    }
                }
            };

            factory.addPersistentFactoryEventListener(factoryEventListener);
        }
        catch (PersistenceException e) {
            // Wraps the checked exception so the constructor, which getInstance calls, needs no
            // throws clause.
            throw new PersistenceRuntimeException(e);
        }

        UnitOfWork.getCurrent();
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#shutdown()
     */
    @Override
    public synchronized void shutdown() {
        // The listener stays null only if construction failed before it was created, and then
        // there is nothing to unregister.
        if (factoryEventListener != null) {
            AgentFactory.getInstance().removePersistentFactoryEventListener(factoryEventListener);
        }
        // Wakes every thread waiting on this manager's monitor; it is legal here only because the
        // method is synchronized.
        notifyAll();
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getEndpointArray()
     */
    @Override
    public String[] getEndpointArray() {
        return endpointState.get().getEndpointArray();
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getEndpointArray(
     *      com.torrotix.ubuild.services.agent.EndpointFilter)
     */
    @Override
    public String[] getEndpointArray(EndpointFilter filter) {
        List<String> endpointList = null;
        List<AgentStatus> statusList = new ArrayList<AgentStatus>();
        List<String> resultList = new ArrayList<String>();

        // A single snapshot is read once, so every lookup in this call sees the same state even
        // while other threads update it.
        EndpointState state = endpointState.get();

        // Candidates come from the filter's agent pool when one is given, otherwise from all known
        // endpoints; a pool endpoint that has no status is skipped below.
        if (filter.getIncludeEnvironment() != null) {
            endpointList = filter.getIncludeEnvironment().getAgentList();
        }
        else {
            endpointList = Arrays.asList(state.getEndpointArray());
        }

        // filter the list of agents using the given filter
        for (String endpoint : endpointList) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if (status != null) {
                // Each pair of clauses lets a status through only if the filter includes its side
                // of the flag. For example, with includeConfigured and includeOnline true and
                // includeNotConfigured, includeIgnored and includeOffline false, only configured,
                // non-ignored, online agents remain.
                if ((!status.isConfigured() || filter.isIncludeConfigured())
                        && ((status.isConfigured() || filter.isIncludeNotConfigured()))
                        && (!status.isIgnored() || filter.isIncludeIgnored())
                        && ((status.isOnline() || filter.isIncludeOffline()))
                        && ((!status.isOnline() || filter.isIncludeOnline()))) {

                    statusList.add(status);
                }
            }
        }

        // Statuses are ordered before being turned into endpoints, because the ordering needs
        // their data and not just the endpoint strings.
        sortAgentStatuses(statusList);

        addAgentStatusEndpoints(statusList, resultList);

        return resultList.toArray(new String[0]);
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getConfiguredEndpointArray()
     */
    @Override
    public String[] getConfiguredEndpointArray() {
        // Null means no pool, so every known endpoint is a candidate.
        return getConfiguredEndpointArray(null);
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getConfiguredEndpointArray(
     *        com.torrotix.ubuild.domain.agentpool.AgentPool)
     */
    @Override
    public String[] getConfiguredEndpointArray(AgentPool env) {
        List<String> endpointList = null;
        List<AgentStatus> statusList = new ArrayList<AgentStatus>();
        List<String> resultList = new ArrayList<String>();

        EndpointState state = endpointState.get();

        if (env != null) {
            endpointList = env.getAgentList();
        }
        else {
            endpointList = Arrays.asList(state.getEndpointArray());
        }

        for (String endpoint : endpointList) {
            AgentStatus status = state.getAgentStatus(endpoint);
            if (status != null) {
                // Keeps configured agents that are not ignored, whether online or offline.
                if (!status.isIgnored() && status.isConfigured()) {
                    statusList.add(status);
                }
            }
        }

        sortAgentStatuses(statusList);

        addAgentStatusEndpoints(statusList, resultList);

        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getOnlineEndpointArray()
     */
    @Override
    public String[] getOnlineEndpointArray() {
        return getOnlineEndpointArray(null);
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getOnlineEndpointArray(
     *        com.torrotix.ubuild.domain.agentpool.AgentPool)
     */
    @Override
    public String[] getOnlineEndpointArray(AgentPool env) {
        List<String> endpointList = null;
        List<AgentStatus> statusList = new ArrayList<AgentStatus>();
        List<String> resultList = new ArrayList<String>();

        EndpointState state = endpointState.get();

        if (env != null) {
            endpointList = env.getAgentList();
        }
        else {
            endpointList = Arrays.asList(state.getEndpointArray());
        }

        for (String endpoint : endpointList) {
            AgentStatus status = state.getAgentStatus(endpoint);
            if (status != null) {
                // Stricter than the configured list: the agent must also be online and report an
                // acceptable version.
                if (!status.isIgnored()
                        && status.isConfigured()
                        && status.isOnline()
                        && status.isAcceptableVersion()) {
                    statusList.add(status);
                }
            }
        }

        sortAgentStatuses(statusList);

        addAgentStatusEndpoints(statusList, resultList);

        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getOfflineEndpointArray(
     *        com.torrotix.ubuild.domain.agentpool.AgentPool)
     */
    @Override
    public String[] getOfflineEndpointArray(AgentPool env) {
        List<String> serverList = null;
        List<String> resultList = new ArrayList<String>();

        EndpointState state = endpointState.get();

        if (env != null) {
            serverList = env.getAgentList();
        }
        else {
            serverList = Arrays.asList(state.getEndpointArray());
        }

        for (String endpoint : serverList) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if (status != null) {
                // No sort happens here, so results follow the order of the pool's agent list or of
                // the snapshot's endpoint array.
                if (!status.isIgnored() && status.isConfigured() && !status.isOnline()) {
                    resultList.add(endpoint);
                }
            }
        }

        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * 
     * @see com.torrotix.ubuild.services.agent.AgentManager#getAgentStatus(
     *        com.torrotix.ubuild.domain.agent.Agent)
     */
    @Override
    public AgentStatus getAgentStatus(Agent agent) {
        // The agent must not be null, because its endpoint is read directly.
        return getAgentStatus(agent.getEndpointId());
    }

    /**
     * 
     * @see com.torrotix.ubuild.services.agent.AgentManager#getAgentStatus(java.lang.String)
     */
    @Override
    public AgentStatus getAgentStatus(String endpoint) {
        return endpointState.get().getAgentStatus(endpoint);
    }

    /**
     * 
     * @see com.torrotix.ubuild.services.agent.AgentManager#getAgentStatusMap()
     */
    @Override
    public Map<String, AgentStatus> getAgentStatusMap() {
        // Returns the map held by the current snapshot; later updates do not change which snapshot
        // this call read.
        return endpointState.get().getEndpoint2status();
    }

    /**
     * Update the agent status list with the given agent
     * 
     * @param agent the agent to add or update
     */
    protected void addAgent(final Agent agent) {
        final String endpoint = agent.getEndpointId();
        log.debug("Updating agent status: " + endpoint);

        // The callback starts from oldState, and each with or without call returns the state that
        // the next step builds on.
        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                EndpointState newState = oldState;

                // An existing status is used as the base when there is one; only the ignored,
                // configured and throughput values are taken from the agent here.
                AgentStatus status = newState.getAgentStatus(endpoint);
                if (status == null) {
                    status = new AgentStatus(endpoint);
                }
                status = status.withIgnored(agent.isIgnored());
                status = status.withConfigured(agent.isConfigured());
                status = status.withThroughput(agent.getThroughputMetric());
                newState = newState.withAgentStatus(endpoint, status);

                // The configured-endpoint set is what getCurrentNumberOfConfiguredAgents counts.
                // An agent that becomes unconfigured also leaves the version-mismatch set, so it
                // drops out of getVersionMismatchAgentNameArray.
                if (agent.isConfigured()) {
                    newState = newState.withConfiguredEndpoint(endpoint);
                }
                else {
                    newState = newState.withoutConfiguredEndpoint(endpoint);
                    newState = newState.withoutVersionMismatchedAgent(endpoint);
                }

                return newState;
            }
        });

        log.debug("Agent status updated: " + endpoint);
    }

    /**
     * Remove the given agent from the agent status list
     * @param agent the agent to remove
     */
    protected void removeAgent(Agent agent) {
        final String endpoint = agent.getEndpointId();

        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                // Every piece of state for the endpoint is dropped in one update.
                return oldState.withoutAgent(endpoint);
            }
        });

        log.debug("Agent status removed: " + endpoint);
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#markAgentOffline(java.lang.String)
     */
    @Override
    public void markAgentOffline(final String endpointId) {
        log.trace("markAgentOffLine() " + endpointId);
        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                EndpointState newState = oldState;
                AgentStatus status = newState.getAgentStatus(endpointId);
                final AgentStatus oldStatus = status;
                // Only an online-to-offline change produces a new status and an event; an agent
                // that is already offline leaves the state unchanged, and an unknown endpoint only
                // logs.
                if (status != null) {
                    if (status.isOnline()) {
                        status = status.withOnline(false);
                        newState = newState.withAgentStatus(endpointId, status);

                        try {
                            // Loading the agent can throw PersistenceException; the event is
                            // queued only when the agent resolves to a non-null object, and on
                            // failure a warning is queued instead.
                            Agent agent = status.getAgent();
                            if (agent != null) {
                                final AgentStatus finalStatus = status;
                                // Queued to run after the update rather than being sent from
                                // inside newVersion, so the event service is not called while the
                                // new state is being computed.
                                AtomicState.addPostUpdateAction(new PostUpdateAction() {
                                    @Override
                                    public void execute() {
                                        sendAgentStatusChangeEvent(endpointId, oldStatus, finalStatus);
                                    }
                                });
                            }
                        }
                        catch (PersistenceException pe) {
                            AtomicState.addPostUpdateAction(new PostUpdateAction() {
                                @Override
                                public void execute() {
                                    log.warn("Could not send status change event for agent: "
                                            + endpointId, pe);
                                }
                            });
                        }
                    }
                }
                else {
                    AtomicState.addPostUpdateAction(new PostUpdateAction() {
                        @Override
                        public void execute() {
                            log.debug("markAgentOffLine() did not find status for endpoint: "
                                    + endpointId);
                        }
                    });
                }
                return newState;
            }
        });
    }

    /**
     * Mark all agents offline
     */
    @Override
    public void markAllAgentsOffline() {
        try {
            // Only non-ignored agents are checked. Any exception ends the loop for the remaining
            // agents and is logged but not rethrown.
            Agent[] agentArray = AgentFactory.getInstance().restoreAllNotIgnored();
            List<Agent> agents = Arrays.asList(agentArray);
            for (Agent agent : agents) {
                AgentStatus status = getAgentStatus(agent);
                if (status.isOnline()) {
                    markAgentOffline(agent.getEndpointId());
                }
            }
        }
        catch (Exception e) {
            log.error("Error marking all agents offline.", e);
        }
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#markAgentOnline(java.lang.String)
     */
    @Override
    public void markAgentOnline(String endpointId) {
        log.trace("markAgentOnLine() " + endpointId);
        try {
            // AgentControl receives the shared endpointState so it can change the statuses this
            // manager reads; failures are logged and not thrown to the caller.
            AgentControl agentControl = new AgentControl(endpointId);
            agentControl.updateAgentInformation(endpointState);
        }
        catch (Exception e) {
            log.error("Error marking agent online.", e);
        }
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getCurrentNumberOfConfiguredAgents()
     */
    @Override
    public int getCurrentNumberOfConfiguredAgents() {
        // Counts the configured-endpoint set, which addAgent maintains from each agent's
        // configured flag.
        return endpointState.get().getConfiguredEndpointSet().size();
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#getVersionMismatchAgentNameArray()
     */
    @Override
    public String[] getVersionMismatchAgentNameArray() {
        List<String> nameList = new ArrayList<String>();
        // Names are loaded from the database one endpoint at a time; endpoints with no stored
        // agent or with a failed load are skipped, so the result can be shorter than the mismatch
        // set.
        for (String endpoint : endpointState.get().getVersionMismatchSet()) {
            try {
                Agent agent = AgentFactory.getInstance().restoreByEndpointId(endpoint);
                if (agent != null) {
                    nameList.add(agent.getName());
                }
            }
            catch (Exception e) {
                // Ignore ...
            }
        }

        return nameList.toArray(new String[nameList.size()]);
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#isAgentLimitReached()
     */
    @Override
    public boolean isAgentLimitReached() {
        // Always false, so no limit on the number of agents is enforced by this class.
        return false;
    }

    /**
     * @see com.torrotix.ubuild.services.agent.AgentManager#ping(com.torrotix.ubuild.domain.agent.Agent)
     */
    @Override
    public String ping(Agent agent) {
        try {
            AgentControl control = new AgentControl(agent.getEndpointId());
            // Any failure, including a checked exception, is rethrown as UBuildRuntimeException.
            return control.runConnectivityTest();
        }
        catch (Exception e) {
            throw new UBuildRuntimeException(e);
        }
    }

    /**
     * Remove an agent from the version mismatch set.
     */
    void removeFromVersionMismatchAgentSet(final String endpoint) {
        // Package-private, so code in this package can clear a mismatch without changing the rest
        // of the agent's state.
        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                return oldState.withoutVersionMismatchedAgent(endpoint);
            }
        });
    }

    /**
     * Creates an agent status change event with the old state and new state and
     * sends it to the event service.
     *
     * @param endpoint   the endpoint
     * @param oldStatus  the old status
     * @param newStatus  the new status
     */
    private void sendAgentStatusChangeEvent(String endpoint, AgentStatus oldStatus, AgentStatus newStatus) {
        // A null endpoint sends nothing.
        if (endpoint != null) {
            AgentStatusChangeEvent event = new AgentStatusChangeEvent(endpoint, oldStatus, newStatus);
            EventService.getInstance().sendEvent(event);
        }
    }

    /**
     * Shuffle the agent statuses, then sort them by descending throughput.
     */
    protected void sortAgentStatuses(List<AgentStatus> statuses) {
        // Collections.sort is stable, so statuses that the comparator ranks equal keep the random
        // order the shuffle gave them. For example, with throughputs 5, 5 and 2 under the reversed
        // ThroughputComparator, the two 5s come first in an order that changes between calls, and
        // the 2 comes last.
        Collections.shuffle(statuses, new SecureRandom());
        Collections.sort(statuses, agentStatusComparator);
    }

    /**
     * Adds the agent endpoints from the given statuses, in the order
     * iterated from the statuses.
     */
    protected void addAgentStatusEndpoints(Collection<AgentStatus> statuses,
            Collection<String> endpoints) {
        // Appends in the iteration order of statuses, so a sorted list produces endpoints in the
        // same order when endpoints is a List.
        for (AgentStatus status : statuses) {
            endpoints.add(status.getEndpoint());
        }
    }
}
