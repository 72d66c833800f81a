/*
 * Connects the message layer to JMS: raw messages go out on a named queue and come in from a named
 * topic, filtered by a selector on this endpoint's id. start opens one connection with separate
 * send and receive sessions, a non-persistent producer and a listening consumer; stop closes both
 * sessions. sendMessage and onMessage leave conversion to JmsBridgeUtil, and an optional failover
 * handler sees each incoming message first. The receiver must be set before start, and sending is
 * refused until start succeeds.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.JmsUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JmsAgentQueueSaTransport
implements MessageListener, SaTransport {
    private static final Logger log = 
            Logger.getLogger(JmsAgentQueueSaTransport.class);
    
    private final ConnectionStrategy connector;
    private final String sendQueueName;
    private final String receiveTopicName;
    private final String endpointId;
    private final JmsBridgeUtil jmsBridgeUtil;

    /**
     * Atomic so isStarted and sendMessage can read it without the lock that start and stop hold.
     */
    protected final AtomicBoolean started;
    private SaMessageReceiver messageReceiver;
    private MessageConsumer consumer;
    protected MessageProducer producer;
    private Connection connection;
    
    protected Session sendSession;
    private Session receiveSession;
    
    /**
     * Stays null when the shorter constructor is used.
     */
    private FailoverHandler failoverHandler;

    public JmsAgentQueueSaTransport(ConnectionStrategy connector, String receiveTopicName, String sendQueueName, String endpointId, JmsBridgeUtilConfig config) {
        this.connector = connector;
        this.receiveTopicName = receiveTopicName;
        this.sendQueueName = sendQueueName;
        this.endpointId = endpointId;
        this.jmsBridgeUtil = new JmsBridgeUtil(config, endpointId);
        started = new AtomicBoolean(false);
    }
    
    
    public JmsAgentQueueSaTransport(ConnectionStrategy connector, String receiveTopicName, String sendQueueName, String endpointId, FailoverHandler failover, JmsBridgeUtilConfig config) {
        this(connector, receiveTopicName, sendQueueName, endpointId, config);
        this.failoverHandler = failover;
    }
    

    @Override
    public void setSaMessageReceiver(SaMessageReceiver receiver) {
        // Rejecting null here matters because start only checks that a receiver was set, and
        // onMessage passes it on unchecked.
        if (receiver == null) {
            throw new IllegalArgumentException("SaMessageReceiver can not " 
                    + "be null.");
        }
        this.messageReceiver = receiver;
    }

    @Override
    synchronized public void start() throws Exception {
        // A second call while started changes nothing and only logs a warning.
        if (!isStarted()) {
            if (messageReceiver == null)
                throw new Exception(
                        "SaMessageReceiver must be set before starting JmsQueueSaTransport.");

            if (log.isTraceEnabled())
                log.trace("Starting JmsQueueSaTransport");
            connection = connector.getConnection();
            try {
            // Sending and receiving get separate non-transacted sessions, since a JMS session is
            // meant for one thread and the consumer's listener runs on the provider's.
            sendSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            receiveSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            
            Destination receiveTopic = receiveSession.createTopic(receiveTopicName);
            
            Destination sendQueue = sendSession.createQueue(sendQueueName);
            producer = sendSession.createProducer(sendQueue);
            
            // Non-persistent delivery means queued messages can be lost if the broker restarts.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            if (log.isTraceEnabled()) {
                String deliveryMode = "UNKNOWN";
                if (DeliveryMode.NON_PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "NON_PERSISTENT";
                } else if (DeliveryMode.PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "PERSISTENT";
                }

                log.trace("Message producer created with priority "
                        + producer.getPriority() + ", delivery mode "
                        + deliveryMode + ", TTL "
                        + producer.getTimeToLive());
            }
            
            // Only topic messages whose endpointId property equals this endpoint's id arrive; for
            // id a1 the selector reads endpointId = 'a1'.
            consumer = receiveSession.createConsumer(receiveTopic,
                    "endpointId = '" + endpointId + "'");
            consumer.setMessageListener(this);
            
            log.trace("Created consumer " + consumer + " on queue '"
                    + receiveTopicName + "' with listener "
                    + this);
            
            // Set only after the consumer is listening, so sendMessage is refused until setup
            // completes.
            started.set(true);
            } catch (Exception e) {
                JmsUtils.close(sendSession);
                JmsUtils.close(receiveSession);
                throw e;
            }
            
        } else {
            log
                    .warn("Attempted to start JmsQueueSaTransport, which was already started.");
        }
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    synchronized public void stop() {
        // Close failures are logged rather than thrown, and started is cleared either way.
        try {
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        } catch (Throwable t) {
            log.info("Plugin support shutdown interrupted; halting immediately", t);
        }
        
        started.set(false);
    }

    @Override
    public void sendMessage(SaRawMsg msg) throws IOException {
        // The refusal is an IllegalStateException, so callers catching only IOException won't see
        // it.
        if (!isStarted()) {
            throw new IllegalStateException("Transport must be "
                    + "started before sending messages.");
        }
        try {
            jmsBridgeUtil.sendMessage(sendSession, producer, endpointId, msg);
        }
        catch (Exception e) {
            // Bridge failures are wrapped in the IOException the interface declares.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void onMessage(Message message) {
        // The failover handler sees the raw JMS message first; then the bridge converts it and
        // passes it to the receiver.
        if (failoverHandler != null) {
            failoverHandler.onMessage(message);
        }
        jmsBridgeUtil.receiveMessage(messageReceiver, message);
    }
}
