/*
 * Adds an ActiveMQ network connector to the broker from a BrokerStrategyService, configures it,
 * and starts it to bridge to the remote broker at the given URI; stop removes it again. The
 * connector field is the only mutable state. start does nothing while it is set, and both a failed
 * start and every stop reset it to null, so start can be called again.
 */
package com.torrotix.air.agentrelay.jms;

import com.torrotix.air.agentrelay.Service;

import java.net.URI;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.network.NetworkConnector;
import org.apache.log4j.Logger;

public class NetworkConnectorService implements Service {
    private static final Logger log = 
            Logger.getLogger(NetworkConnectorService.class);

    private final BrokerStrategyService brokerStrategyService;

    private final String endpointId;

    private final URI uri;

    private NetworkConnector connector;
    
    private final String username;

    private final String password;
    
    public NetworkConnectorService(BrokerStrategyService brokerStrategyService,
            String endpointId, URI uri) {
        // With this constructor the connector's username and password are null.
        this(brokerStrategyService, endpointId, uri, null, null);
    }

    public NetworkConnectorService(BrokerStrategyService brokerStrategyService,
            String endpointId, URI uri, String username, String password) {
        this.brokerStrategyService = brokerStrategyService;
        this.endpointId = endpointId;
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    @Override
    public void start() {
        // This check stops a second connector from being added to the broker when start is called
        // twice without a stop.
        if (connector == null) {
            BrokerService broker = null;
            try {
                broker = brokerStrategyService.getBrokerService();
                connector = broker.addNetworkConnector(uri);
                connector.setBrokerName(endpointId);
                connector.setName(endpointId);
                connector.setPrefetchSize(2000);
                connector.setUserName(username);
                connector.setPassword(password);
                // Duplex carries traffic both ways over this one connection, so the remote broker
                // needs no connector of its own back.
                connector.setDuplex(true);
                // A network TTL of 3 lets messages and subscriptions cross at most three broker
                // hops.
                connector.setNetworkTTL(3);
                connector.setSuppressDuplicateQueueSubscriptions(true);
                connector.setSuppressDuplicateTopicSubscriptions(true);
                // This lowers the priority of consumers that arrive over the network, so local
                // consumers are preferred.
                connector.setDecreaseNetworkConsumerPriority(true);
                
                connector.start();
            } catch(Exception e) {
                // connector is still null when addNetworkConnector itself threw. Otherwise the
                // partly configured connector is removed from the broker before the field is
                // cleared.
                if (broker != null && connector != null) {
                    broker.removeNetworkConnector(connector);
                }
                connector = null;
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void stop() {
        try {
            if (connector != null) {
                connector.stop();
                brokerStrategyService.getBrokerService().removeNetworkConnector(connector);
            }
        } catch(Exception e) {
            // Failures are only logged, so stop never throws.
            log.warn("Error stopping JMS network connector to " + uri, e);
        } finally {
            // The field is cleared even if stopping failed, so a later start adds a new connector.
            connector = null;
        }
    }
}
