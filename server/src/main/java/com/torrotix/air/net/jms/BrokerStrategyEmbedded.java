/*
 * start brings up the socket factory strategy, then creates an ActiveMQ broker from the
 * configuration URI, starts it and waits until it runs. stop halts the broker and forgets it. The
 * broker service is held in one field under the instance lock and is null whenever the broker is
 * not running.
 */
package com.torrotix.air.net.jms;

import com.torrotix.air.net.SocketFactoryStrategy;

import java.net.URI;

import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

/**
 * Runs a broker in this process, built from a broker configuration URI (for example
 * <code>xbean:activemq.xml</code>, read from the class path). Its transport connectors may use
 * the socket factory strategy's scheme.
 */
public class BrokerStrategyEmbedded implements BrokerStrategy {

    private static final Logger log = Logger.getLogger(BrokerStrategyEmbedded.class);

    private final SocketFactoryStrategy socketFactoryStrategy;
    private final String brokerConfigUrl;
    private BrokerService brokerService;

    public BrokerStrategyEmbedded(SocketFactoryStrategy socketFactoryStrategy, String brokerConfigUrl) {
        this.socketFactoryStrategy = socketFactoryStrategy;
        this.brokerConfigUrl = brokerConfigUrl;
    }

    @Override
    public synchronized void start() throws Exception {
        if (brokerService == null) {
            // Started first so the ah3 transport is registered before the broker creates its
            // connectors from the configuration.
            socketFactoryStrategy.start();
            log.info("Starting embedded broker from " + brokerConfigUrl);
            // false tells the factory not to start the broker, so it is started and awaited
            // explicitly below.
            BrokerService broker = BrokerFactory.createBroker(new URI(brokerConfigUrl), false);
            broker.start();
            broker.waitUntilStarted();
            // Stored only after a full start, so an exception leaves the field null and a later
            // start tries again.
            brokerService = broker;
        }
    }

    @Override
    public synchronized void stop() {
        if (brokerService != null) {
            try {
                brokerService.stop();
                brokerService.waitUntilStopped();
            }
            catch (Exception e) {
                log.warn("Error stopping the embedded broker", e);
            }
            // Cleared even when stopping failed, so the next start creates a new broker. The
            // socket factory strategy is left running.
            brokerService = null;
        }
    }

    public synchronized BrokerService getBrokerService() {
        // null before start and after stop.
        return brokerService;
    }
}
