/*
 * start runs in order: the socket factory strategy, the broker strategy, and then one ActiveMQ
 * connection, which getConnection hands to callers. stop undoes these steps in reverse. The
 * connection field, guarded by the instance lock, is non-null exactly while started, so repeated
 * starts do nothing and a failed start can be retried.
 */
package com.torrotix.air.net.jms;

import com.torrotix.air.net.SocketFactoryStrategy;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * A shared connection to an ActiveMQ broker, named by the endpoint id. Starting it starts the
 * socket factory strategy and the broker strategy first. With a <code>failover:</code> broker URL
 * the start waits, retrying, until the broker answers.
 */
public class ConnectionStrategyJmsActiveMQ implements ConnectionStrategy {

    private static final Logger log = Logger.getLogger(ConnectionStrategyJmsActiveMQ.class);

    private final SocketFactoryStrategy socketFactoryStrategy;
    private final BrokerStrategy brokerStrategy;
    private final String brokerUrl;
    private final String endpointId;
    private final String username;
    private final String password;
    private Connection connection;

    public ConnectionStrategyJmsActiveMQ(SocketFactoryStrategy socketFactoryStrategy, BrokerStrategy brokerStrategy,
            String brokerUrl, String endpointId) {
        // No credentials: username and password both stay null on the factory.
        this(socketFactoryStrategy, brokerStrategy, brokerUrl, endpointId, null, null);
    }

    public ConnectionStrategyJmsActiveMQ(SocketFactoryStrategy socketFactoryStrategy, BrokerStrategy brokerStrategy,
            String brokerUrl, String endpointId, String username, String password) {
        this.socketFactoryStrategy = socketFactoryStrategy;
        this.brokerStrategy = brokerStrategy;
        this.brokerUrl = brokerUrl;
        this.endpointId = endpointId;
        this.username = username;
        this.password = password;
    }

    @Override
    public synchronized void start() throws Exception {
        if (connection == null) {
            // Socket factory, then broker, then connection, because both the broker's connectors
            // and this connection may use the ah3 transport that the socket strategy registers.
            socketFactoryStrategy.start();
            brokerStrategy.start();
            log.info("Connecting to broker " + brokerUrl + " as " + endpointId);
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
            factory.setUserName(username);
            factory.setPassword(password);
            // Client IDs the factory generates begin with the endpoint id, so each connection can
            // be traced to its endpoint.
            factory.setClientIDPrefix(endpointId);
            // messages are serialized objects of this code and of java.lang, java.util and java.net,
            // which the broker client deserializes only from trusted packages
            factory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "java.net", "com.torrotix"));
            Connection newConnection = factory.createConnection();
            try {
                // If start throws, the new connection is closed and the error rethrown, leaving
                // the field null.
                newConnection.start();
            }
            catch (Exception e) {
                try {
                    newConnection.close();
                }
                catch (JMSException closeError) {
                    log.warn("Error closing the broker connection", closeError);
                }
                // Rethrows the original error; a failure while closing is only logged.
                throw e;
            }
            connection = newConnection;
            log.info("Connected to broker " + brokerUrl);
        }
    }

    @Override
    public synchronized void stop() {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (JMSException e) {
                log.warn("Error closing the broker connection", e);
            }
            connection = null;
        }
        // The broker and socket strategies are stopped even when no connection was open, in the
        // reverse of start order.
        brokerStrategy.stop();
        socketFactoryStrategy.stop();
    }

    @Override
    public synchronized Connection getConnection() {
        // Declares no checked exception, unlike the interface; it throws instead of returning null
        // before start or after stop.
        if (connection == null) {
            throw new IllegalStateException("ConnectionStrategyJmsActiveMQ is not started");
        }
        return connection;
    }
}
