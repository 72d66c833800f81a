/*
 * Subscribes to a JMS topic with a selector limited to one endpointId and passes every message to
 * a JmsBridgeUtil built without config. Only unencrypted ObjectMessages therefore reach the
 * receiver, and TextMessages are logged as unsupported. setSaMessageReceiver must be called before
 * start, which throws otherwise. start and stop are synchronized, and the started flag records
 * whether a consumer is active.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.JmsUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JmsLegacyServerTopicListener
implements MessageListener, SaStartable {
    private static final Logger log =
        Logger.getLogger(JmsLegacyServerTopicListener.class);

    private final ConnectionStrategy connector;
    private final String receiveTopicName;
    private final String endpointId;
    private final JmsBridgeUtil jmsBridgeUtil;
    /**
     * isStarted reads this flag without taking the lock, hence the atomic.
     */
    protected final AtomicBoolean started;
    
    private SaMessageReceiver messageReceiver;
    private Connection connection;
    private Session receiveSession;
    private MessageConsumer consumer;
    
    public JmsLegacyServerTopicListener(ConnectionStrategy connector,
            String receiveTopicName,
            String endpointId) {
        this.connector = connector;
        this.receiveTopicName = receiveTopicName;
        this.endpointId = endpointId;
        // No config and no local agent id, so messages are not decrypted or filtered by agent.
        this.jmsBridgeUtil = new JmsBridgeUtil();
        this.started = new AtomicBoolean(false);
    }
    
    public void setSaMessageReceiver(SaMessageReceiver messageReceiver) {
        if (messageReceiver == null) {
            throw new IllegalArgumentException("SaMessageReceiver can not be null.");
        }
        
        this.messageReceiver = messageReceiver;
    }
    
    @Override
    public synchronized void start() throws Exception {
        if (!isStarted()) {
            if (this.messageReceiver == null) {
                throw new Exception("SaMessageReceiver must be set before "
                        + "starting JmsLegacyServerTopicListener.");
            }
            
            log.trace("Starting JmsLegacyServerTopicListener");
            // stop closes only the consumer and the session, and this connection remains with the
            // ConnectionStrategy.
            this.connection = this.connector.getConnection();
            try {
            this.receiveSession = this.connection.createSession(false,
                    Session.CLIENT_ACKNOWLEDGE);
            final Destination receiveTopic =
                this.receiveSession.createTopic(this.receiveTopicName);
            this.consumer = this.receiveSession.createConsumer
                (receiveTopic, "endpointId = '" + this.endpointId + "'");
            this.consumer.setMessageListener(this);
            log.trace("Created consumer " + this.consumer +
                    " on queue '" + this.receiveTopicName +
                    "' with listener " + this);
            }
            catch (Exception e) {
                // On failure the session is closed and started stays false, so start can be called
                // again.
                JmsUtils.close(this.receiveSession);
                throw e;
            }
            
            // Set only after the listener is registered, so a failed start never reports itself as
            // started.
            this.started.set(true);
        }
        else {
            log.warn("Attempted to start JmsLegacyServerTopicListener, "
                    + "which was already started.");
        }
    }
    
    @Override
    public boolean isStarted() {
        return this.started.get();
    }

    @Override
    public synchronized void stop() {
        try {
            JmsUtils.close(this.consumer);
            JmsUtils.close(this.receiveSession);
        } catch (Throwable t) {
          // Close errors are only logged, so the started flag below is cleared even when closing
          // fails.
          log.info("Plugin support shutdown interrupted; halting immediately", t);
        }
        
        this.started.set(false);
    }
    
    @Override
    public void onMessage(final Message message) {
        // Runs on the JMS provider's delivery thread; messageReceiver is read without the lock,
        // relying on it being set before start.
        this.jmsBridgeUtil.receiveMessage(this.messageReceiver, message);
    }
    
}
