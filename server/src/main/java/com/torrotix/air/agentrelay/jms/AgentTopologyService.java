/*
 * Runs this relay's agent topology tracker as a service on a JMS connection supplied by a
 * ConnectionStrategyService. create builds the tracker from the relay id string and the relay
 * info. start asks the connection service's strategy for a connection only when it is called and
 * registers the tracker with it; stop closes the tracker.
 */
package com.torrotix.air.agentrelay.jms;

import com.torrotix.air.agent_topology.AgentTopologyTrackerForRelay;
import com.torrotix.air.agent_topology.RelayInfo;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.integration.origami.commons.util.Check;

import javax.jms.Connection;

public class AgentTopologyService implements Service {
    private final AgentTopologyTrackerForRelay tracker;
    private final ConnectionStrategyService connectionService;
    
    /**
     * Construct the service with the given relay Id.
     *
     * @param relayId
     *            the relay ID for destination matching
     */
    public static AgentTopologyService create(String relayId, RelayInfo relayInfo, ConnectionStrategyService connectionService) {
        AgentTopologyTrackerForRelay tracker 
            = new AgentTopologyTrackerForRelay(new RelayId(relayId), relayInfo);
        return new AgentTopologyService(tracker, connectionService);
    }
    
    /**
     * Package-private, so callers outside the package go through create while a ready tracker can
     * still be passed in directly.
     */
    AgentTopologyService(AgentTopologyTrackerForRelay tracker, 
        ConnectionStrategyService connectionService) {
        Check.nonNull(tracker);
        Check.nonNull(connectionService);
        
        this.tracker = tracker;
        this.connectionService = connectionService;
    }
    
    @Override
    public void start() {
        try {
            Connection connection = connectionService.getConnectionStrategy().getConnection();
            tracker.registerWithJMS(connection);
        } catch (Exception e) {
            // Any failure, from getting the connection or from registering, is rethrown unchecked
            // to fit the Service signature; the tracker is not closed here.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void stop() {
        // Only the tracker is closed; the connection used in start is left to the connection
        // service.
        tracker.close();
    }
}
