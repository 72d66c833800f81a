/*
 * Keeps the online or offline status of each agent endpoint, together with the relay it was last
 * reported through, in a state object replaced through AtomicState updates. Queries read a
 * snapshot of that state. agentStatusChanged and relayDisconnected build a new state inside a
 * StateUpdate and collect the affected statuses in a local list. Status events are sent through
 * the inherited sendAgentStatusEvent only after the update returns, each stamped with the time
 * taken when the call began.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.services.event.EventSender;
import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.integration.origami.commons.util.atomicstate.StateUpdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A manager for keeping track of agent states.
 */
public class RelayAgentManager extends AbstractAgentManager implements AgentManager {
    
    /*
     * Logging & tracing
     */
    private static final Logger log = Logger.getLogger(RelayAgentManager.class);
    
    /*
     * State
     */
    
    protected final AtomicState<AgentManagerState> state;
    
    
    /**
     * Create a new RelayAgentManager
     * @param agentDetector The object responsible for detecting the status of agents.
     */
    public RelayAgentManager(AgentDetectionStrategy agentDetector, EventSender eventSender) {
        super(agentDetector, eventSender);
        
        this.state = new AtomicState<AgentManagerState>(new AgentManagerState());
    }

    /**
     * Create a new RelayAgentManager with the given initial state
     */
    public RelayAgentManager(AtomicState<AgentManagerState> state, AgentDetectionStrategy agentDetector, EventSender eventSender) {
        super(agentDetector, eventSender);
        
        // The supplied holder is kept rather than copied, so anyone else holding it sees the same
        // state.
        this.state = state;
    }
    
    @Override
    public boolean isAgentOnline(String endpointId) {
        final AgentStatus status = getAgentStatus(endpointId);
        // An endpoint that has never been reported has no status and counts as offline.
        return status == null ? false : status.isOnline();
    }
    
    @Override
    public AgentStatus getAgentStatus(String endpointId) {
        return this.state.get().getAgentStatus(endpointId);
    }
    
    @Override
    public String[] getAgentEndpoints() {
        return this.state.get().getEndpoint2Status().keySet().toArray(new String[0]);
    }
    
    @Override
    public String[] getOnlineAgentEndpoints() {
        // A HashSet is used, so the returned order is unspecified; the map's keys are already
        // distinct.
        Set<String> endpointSet = new HashSet<String>();
        for (Map.Entry<String, AgentStatus> entry : this.state.get().getEndpoint2Status().entrySet()) {
            if (entry.getValue().isOnline()) {
                endpointSet.add(entry.getKey());
            }
        }
        return endpointSet.toArray(new String[endpointSet.size()]);
    }
    
    @Override
    public String[] getOfflineAgentEndpoints() {
        Set<String> endpointSet = new HashSet<String>();
        for (Map.Entry<String, AgentStatus> entry : this.state.get().getEndpoint2Status().entrySet()) {
            if (!entry.getValue().isOnline()) {
                endpointSet.add(entry.getKey());
            }
        }
        return endpointSet.toArray(new String[endpointSet.size()]);
    }
    
    @Override
    public void relayDisconnected(final String relayId) {
        // Taken before the update so every event from this call carries the same timestamp.
        final long time = System.currentTimeMillis();
        // A null relay id matches nothing, and the call does nothing.
        if (relayId != null) {
            final List<AgentStatus> eventStatusList = new ArrayList<AgentStatus>();
            
            // check for agents associated with this relay and update
            // their status to offline
            this.state.update(new StateUpdate<AgentManagerState>() {
                @Override
                public AgentManagerState newVersion(AgentManagerState oldState) throws Exception {
                    AgentManagerState newState = oldState;
                    // Every endpoint is visited and written back, but only a status that is online
                    // and tied to this relay is flipped. For example, with A online via r1, B
                    // online via r2 and C offline via r1, disconnecting r1 turns only A offline
                    // and queues one event.
                    for (String endpointId : newState.getEndpoint2Status().keySet()) {
                        AgentStatus status = newState.getAgentStatus(endpointId);
                        if (status != null && status.isOnline() && relayId.equals(status.getRelayId())) {
                            status = status.withOnline(false);
                            eventStatusList.add(status);
                        }
                        newState = newState.withAgentStatus(endpointId, status);
                    }
                    return newState;
                }
            });
            
            // events are sent outside the state update
            for (AgentStatus status : eventStatusList) {
                log.debug("Updated agent '" + status.getEndpointId() + "' to offline because its relay disconnected.");
                this.sendAgentStatusEvent(status, time);
            }
        }
    }
    
    @Override
    public void agentStatusChanged(final String relayId, final String endpointId, final boolean online) {
        final long time = System.currentTimeMillis();
        // A null endpoint id is ignored; a null relay id is allowed and denotes a direct
        // connection.
        if (endpointId != null) {
            log.debug("Updating agent '" + endpointId + "' to " + (online ? "online" : "offline") + " from " + (relayId == null ? "direct connection" : "relay '" + relayId + "'"));
            final List<AgentStatus> eventStatusList = new ArrayList<AgentStatus>();
            
            this.state.update(new StateUpdate<AgentManagerState>() {
                @Override
                public AgentManagerState newVersion(AgentManagerState oldState) throws Exception {
                    AgentManagerState newState = oldState;
                    
                    AgentStatus status = newState.getAgentStatus(endpointId);
                    // The first report for an endpoint creates its status; otherwise the relay id
                    // is overwritten, even with null, and the online flag is set.
                    if (status == null) {
                        status = new AgentStatus(relayId, endpointId, online);
                    }
                    else {
                        status = status.withRelayId(relayId);
                        status = status.withOnline(online);
                    }
                    
                    // The status is queued whether or not it changed, so a repeated report of the
                    // same state still sends an event.
                    eventStatusList.add(status);
                    
                    newState = newState.withAgentStatus(endpointId, status);
                    return newState;
                }
            });
            
            // Reads the current state again rather than the list, so it shows whatever is stored
            // at this moment.
            log.debug("Updated agent '" + endpointId + "' to " + 
                    (this.state.get().getAgentStatus(endpointId).isOnline() ? "online" : "offline"));
            
            for (AgentStatus status : eventStatusList) {
                log.debug("Updated agent '" + status.getEndpointId() + "' to " + 
                        (status.isOnline() ? "online" : "offline") + " from " + 
                        (status.getRelayId() == null ? "direct connection" : "relay '" + status.getRelayId() + "'"));
                this.sendAgentStatusEvent(status, time);
            }
        }
    }
}
