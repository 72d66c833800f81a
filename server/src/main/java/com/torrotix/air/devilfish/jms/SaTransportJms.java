/*
 * Bridges an SaTransport onto JMS topics, receiving only messages addressed to this endpointId and
 * publishing to a send topic over one connection from the ConnectionStrategy. setSaMessageReceiver
 * must be called before start, which creates separate send and receive sessions, a non-persistent
 * producer and a filtered consumer that calls onMessage. Each incoming message is passed to the
 * receiver synchronously on the provider's delivery thread. sendMessage works only while the
 * started flag is set.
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

public class SaTransportJms
implements MessageListener, SaTransport {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(SaTransportJms.class);
    private final ConnectionStrategy connector;
    /**
     * A topic rather than a queue: every subscriber gets its own copy, and the selector built from
     * endpointId narrows that copy to this endpoint.
     */
    private final String receiveTopicName;
    private final String sendTopicName;
    private final String endpointId;
    private final JmsBridgeUtil jmsBridgeUtil;
    /**
     * Set only once all JMS objects exist; sendMessage checks it before touching producer or
     * sendSession.
     */
    protected final AtomicBoolean started;
    private SaMessageReceiver messageReceiver;
    private MessageConsumer consumer;
    protected MessageProducer producer;
    private Connection connection;
    protected Session sendSession;
    private Session receiveSession;

    
    /**
     * CTOR.
     * @param receiveTopicName name of topic to receive messages from.
     * @param sendTopicName name of topic to send messages to.
     * @param endpointId endpoint ID to stamp outgoing messages with.
     */
    public SaTransportJms(ConnectionStrategy connector, String receiveTopicName,
            String sendTopicName, String endpointId) {
        this.connector = connector;
        this.receiveTopicName = receiveTopicName;
        this.sendTopicName = sendTopicName;
        this.endpointId = endpointId;
        // Built without configuration, unlike the queue transport, which passes a
        // JmsBridgeUtilConfig.
        this.jmsBridgeUtil = new JmsBridgeUtil();
        
        started = new AtomicBoolean(false);
    }
    
    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#setSaMessageReceiver(com.torrotix.air.devilfish.common.SaMessageReceiver)
     */
    @Override
    public void setSaMessageReceiver(SaMessageReceiver messageReceiver) {
        if (messageReceiver == null) {
            throw new IllegalArgumentException("SaMessageReceiver can not be null.");
        }
        this.messageReceiver = messageReceiver;
    }
    
    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#start()
     */
    @Override
    public synchronized void start()
    throws Exception {
        // Synchronized with stop; a repeated start only logs a warning.
        if (!isStarted()) {
            if (messageReceiver == null) {
                throw new Exception("SaMessageReceiver must be set before starting SaTransportJms.");
            }
            
            log.trace("Starting SaTransportJms");

            connection = connector.getConnection();
            try {

            // Separate sessions keep the listener thread and sender threads off a shared
            // single-threaded JMS session.
            sendSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            receiveSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Destination receiveTopic = receiveSession.createTopic(receiveTopicName);
            Destination sendTopic = sendSession.createTopic(sendTopicName);
            producer = sendSession.createProducer(sendTopic);
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            if (log.isTraceEnabled()) {
                String deliveryMode = "UNKNOWN";
                if (DeliveryMode.NON_PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "NON_PERSISTENT";
                } else if (DeliveryMode.PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "PERSISTENT";
                }
                
                log.trace("Message producer created with priority " + producer.getPriority()
                    + ", delivery mode " + deliveryMode + ", TTL " + producer.getTimeToLive());
            }

            // only get messages for this endpointId
            consumer = receiveSession.createConsumer(receiveTopic, "endpointId = '" + endpointId + "'");
            
            // The selector above is a string built from endpointId: for "a1" it is endpointId =
            // 'a1', so only messages whose endpointId property equals a1 reach onMessage.
            consumer.setMessageListener(this);

            log.trace("Created consumer " + consumer + " with listener " + this);
            } catch (Exception e) {
                // Closing the sessions also closes any producer or consumer created on them.
                JmsUtils.close(sendSession);
                JmsUtils.close(receiveSession);
                // Rethrown before started is set, so the transport stays stopped and start can be
                // retried.
                throw e;
            }

            started.set(true);
        } else {
            log.warn("Attempted to start SaTransportJms, which was already started.");
        }
    }

    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#isStarted()
     */
    @Override
    public boolean isStarted() {
        return started.get();
    }

    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#stop()
     */
    @Override
    public synchronized void stop() {
        try {
            // The consumer is not closed on its own here; it closes along with receiveSession.
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        }
        catch (Throwable t) {
            log.info("Plugin support shutdown interrupted; halting immediately", t);
        }
        // Cleared even if closing threw, so sendMessage rejects calls afterwards.
        started.set(false);
    }

    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#sendMessage(com.torrotix.air.devilfish.common.SaRawMsg)
     */
    @Override
    public void sendMessage(SaRawMsg msg)
            throws IOException {
        // Guards against using producer and sendSession before start has created them.
        if (!isStarted()) {
            throw new IllegalStateException("Transport must be started before sending messages.");
        }
        
        try {
            jmsBridgeUtil.sendMessage(sendSession, producer, endpointId, msg);
        } catch (Exception e) {
            // Wraps any failure so callers only see the IOException that SaTransport declares.
            throw new IOException(e.getMessage(), e);
        }
    }

    
    public void onMessage( Message message ) { 
        // Runs on the provider's delivery thread, so the next message is not delivered until the
        // receiver returns.
        jmsBridgeUtil.receiveMessage(messageReceiver, message);
    }
}
