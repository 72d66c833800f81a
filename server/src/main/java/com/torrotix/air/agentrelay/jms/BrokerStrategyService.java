/*
 * Adapts the embedded broker strategy to the relay's Service start and stop cycle, and gives the
 * services built after it access to the strategy and its broker.
 */
package com.torrotix.air.agentrelay.jms;

import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;

import org.apache.activemq.broker.BrokerService;

/**
 * Runs the relay's own broker, which agents connect to.
 */
public class BrokerStrategyService implements Service {

    private final BrokerStrategyEmbedded brokerStrategy;

    public BrokerStrategyService(BrokerStrategyEmbedded brokerStrategy) {
        this.brokerStrategy = brokerStrategy;
    }

    @Override
    public void start() {
        try {
            // The checked exception from start is wrapped because Service.start declares none. A
            // broker that fails to start therefore ends AgentRelayMain's start loop.
            brokerStrategy.start();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        brokerStrategy.stop();
    }

    public BrokerStrategyEmbedded getBrokerStrategy() {
        return brokerStrategy;
    }

    public BrokerService getBrokerService() {
        return brokerStrategy.getBrokerService();
    }
}
