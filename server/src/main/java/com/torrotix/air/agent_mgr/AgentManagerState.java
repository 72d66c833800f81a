/*
 * Holds an immutable endpoint-to-status map and produces updated copies instead of changing
 * itself, so a reference to one state never sees later changes. Each with or without call returns
 * a new state only when the map operation returns a different map instance, and otherwise returns
 * the same object.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.immutable.ImmutableHashMap;
import com.torrotix.integration.origami.commons.util.nonull.NonNullCollections;

final class AgentManagerState {
    private final IImmutableMap<String, AgentStatus> endpoint2status;

    AgentManagerState() {
        this(NonNullCollections.nonNullImmutableMap(ImmutableHashMap.<String, AgentStatus> empty()));
    }

    private AgentManagerState(IImmutableMap<String, AgentStatus> endpoint2status) {
        super();
        this.endpoint2status = endpoint2status;
    }

    @Override
    public String toString() {
        return "EndpointState { endpoint2Status=" + endpoint2status + "}";
    }

    public IImmutableMap<String, AgentStatus> getEndpoint2Status() {
        return endpoint2status;
    }
    
    /**
     * Rejects a null map, or one holding null keys or values, before wrapping it in a non-null
     * view. The identity check runs first, so an unchanged map returns this without being scanned.
     */
    private AgentManagerState withEndpoint2Status(IImmutableMap<String, AgentStatus> endpoint2status) {
        if (this.endpoint2status != endpoint2status) {
            if (endpoint2status == null) {
                throw new NullPointerException("endpoint2status");
            }
            if (endpoint2status.keySet().contains(null) || endpoint2status.values().contains(null)) {
                throw new NullPointerException("endpoint2status contains null");
            }
            return new AgentManagerState(NonNullCollections.<String, AgentStatus> nonNullImmutableMap(endpoint2status));
        }
        return this;
    }
    
    public AgentStatus getAgentStatus(String endpointId) {
        return endpoint2status.get(endpointId);
    }
    
    /**
     * Puts or replaces the status for the endpoint, then validates the resulting map through
     * withEndpoint2Status.
     */
    public AgentManagerState withAgentStatus(String endpointId, AgentStatus status) {
        return withEndpoint2Status(endpoint2status.with(endpointId, status));
    }
    
    public AgentManagerState withoutAgent(String endpointId) {
        IImmutableMap<String, AgentStatus> endpoint2status = this.endpoint2status.without(endpointId);
        if (this.endpoint2status != endpoint2status) {
            return new AgentManagerState(endpoint2status);
        } 
        return this;
    }
}
