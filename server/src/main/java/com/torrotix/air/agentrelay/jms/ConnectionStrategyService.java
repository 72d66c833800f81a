/*
 * Builds and owns an ActiveMQ connection strategy that reaches the embedded broker in this JVM
 * over the vm transport, and passes start and stop on to it. The factory takes the broker name
 * from the JMS endpoint id and the credentials from the relay properties. Other services then get
 * the same strategy through getConnectionStrategy.
 */
package com.torrotix.air.agentrelay.jms;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.jms.BrokerStrategy;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

public class ConnectionStrategyService implements Service {
    
    private final ConnectionStrategy connectionStrategy;
    
    public static ConnectionStrategyService createConnectionStrategyService(
            AgentRelayProperties properties, 
            SocketFactoryStrategy socketFactoryStrategy, 
            BrokerStrategy brokerStrategy) {

        String endpointId = properties.getJmsEndpointId();
        
        // create the embedded relay connection strategy
        String brokerUrl;
        brokerUrl = "vm://" + endpointId;
        brokerUrl += "?async=false";
        // This matches the prefetch size of 2000 that NetworkConnectorService sets on its
        // connector.
        brokerUrl += "&jms.prefetchPolicy.all=" + 2000;
        
        String username = properties.getEmbeddedConnectionUsername();
        String password = properties.getEmbeddedConnectionPassword();
        
        ConnectionStrategyJmsActiveMQ connectionStrategy = new ConnectionStrategyJmsActiveMQ(
                socketFactoryStrategy,
                brokerStrategy,
                brokerUrl,
                endpointId,
                username,
                password
        );
        
        return new ConnectionStrategyService(connectionStrategy);
    }
    
    public ConnectionStrategyService(ConnectionStrategy connectionStrategy) {
        this.connectionStrategy = connectionStrategy;
    }
    
    @Override
    public void start() {
        try {
            connectionStrategy.start();
        } catch (Exception e) {
            // Start failures are rethrown unchecked to fit the Service signature.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void stop() {
        connectionStrategy.stop();
    }
    
    /**
     * Returns the same instance on each call, which AgentTopologyService uses to get its JMS
     * connection.
     */
    public ConnectionStrategy getConnectionStrategy() {
        return connectionStrategy;
    }
}
