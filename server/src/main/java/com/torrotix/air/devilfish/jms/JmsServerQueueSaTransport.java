/*
 * Bridges an SaTransport onto JMS, receiving from a named queue and publishing to a named topic
 * over one connection from the ConnectionStrategy. setSaMessageReceiver must be called before
 * start, which builds two client-acknowledge sessions, a non-persistent producer and a consumer
 * that delivers to onMessage. Incoming messages are handed to JmsBridgeUtil for processing on a
 * single background thread and then acknowledged at once. sendMessage stamps outgoing messages
 * with endpointId through the same JmsBridgeUtil and works only while the started flag is set.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.JmsUtils;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JmsServerQueueSaTransport
implements MessageListener, SaTransport {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(JmsServerQueueSaTransport.class);
    private final ConnectionStrategy connector;
    private final String receiveQueueName;
    private final String sendTopicName;
    private final String endpointId;
    private final JmsBridgeUtil jmsBridgeUtil;
    /**
     * Has one thread, so handed-off messages are processed one at a time in arrival order; daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService recvExecutor;
    /**
     * Set only after every JMS object has been created, so a true value means the producer and
     * sendSession are ready for sendMessage.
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
     * @param receiveQueueName name of queue to receive messages from.
     * @param sendTopicName name of topic to send messages to.
     * @param endpointId endpoint ID to stamp outgoing messages with.
     */
    public JmsServerQueueSaTransport(ConnectionStrategy connector, String receiveQueueName,
            String sendTopicName, String endpointId, JmsBridgeUtilConfig config) {
        this.connector = connector;
        this.receiveQueueName = receiveQueueName;
        this.sendTopicName = sendTopicName;
        this.endpointId = endpointId;
        this.jmsBridgeUtil = new JmsBridgeUtil(config);
        
        started = new AtomicBoolean(false);
        
        recvExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("jms-recv-executor",
                NamedThreadFactory.ThreadMode.DAEMON));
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
        // start and stop are synchronized, so they cannot interleave; a second start only logs a
        // warning.
        if (!isStarted()) {
            if (messageReceiver == null) {
                throw new Exception("SaMessageReceiver must be set before starting JmsQueueSaTransport.");
            }
            
            log.trace("Starting JmsQueueSaTransport");

            connection = connector.getConnection();
            try {

            // Two sessions because a JMS session is single-threaded: the listener thread uses
            // receiveSession while sendMessage callers use sendSession.
            sendSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            receiveSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Destination receiveQueue = receiveSession.createQueue(receiveQueueName);
            Destination sendTopic = sendSession.createTopic(sendTopicName);
            producer = sendSession.createProducer(sendTopic);
            // Non-persistent delivery means the provider need not store the message, so it can be
            // lost if the broker fails.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            // Reads producer settings only for the trace log and changes nothing.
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

            consumer = receiveSession.createConsumer(receiveQueue);
            
            // From here the provider can call onMessage on its own thread, so the receiver and
            // executor must already be in place.
            consumer.setMessageListener(this);

            log.trace("Created consumer " + consumer + " on queue '" + receiveQueueName
                    + "' with listener " + this);
            } catch (Exception e) {
                // Closing the sessions also closes any producer or consumer created on them.
                try {
                    // Closes whatever was created before the failure; errors while closing are
                    // logged so they do not hide the original exception.
                    JmsUtils.close(sendSession);
                    JmsUtils.close(receiveSession);
                } catch (Throwable t) {
                    log.info("Error closing sessions after failed start", t);
                }
                // Rethrown before started is set, so the transport stays stopped and start can be
                // retried.
                throw e;
            }

            started.set(true);
        } else {
            log.warn("Attempted to start JmsQueueSaTransport, which was already started.");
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
        // The consumer is closed first so no further onMessage calls arrive while the sessions
        // close; this runs even if the transport never started.
        try {
            JmsUtils.close(consumer);
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        }
        catch (Throwable t) {
            log.info("Plugin support shutdown interrupted; halting immediately", t);
        }
        // Cleared even when closing failed, so sendMessage rejects calls from now on.
        started.set(false);
    }

    
    /*
     * @see com.torrotix.air.devilfish.common.SaTransport#sendMessage(com.torrotix.air.devilfish.common.SaRawMsg)
     */
    @Override
    public void sendMessage(SaRawMsg msg)
            throws IOException {
        // Stops sendMessage from using producer and sendSession before start has created them.
        if (!isStarted()) {
            throw new IllegalStateException("Transport must be started before sending messages.");
        }
        
        try {
            jmsBridgeUtil.sendMessage(sendSession, producer, endpointId, msg);
        } catch (Exception e) {
            // Any failure, checked or runtime, is wrapped so callers only see the IOException that
            // SaTransport declares.
            throw new IOException(e.getMessage(), e);
        }
    }

    
    public void onMessage(Message message) {
        try {
            // Queues the message on recvExecutor and returns without waiting for the receiver to
            // process it.
            jmsBridgeUtil.receiveMessageAsync(messageReceiver, message, recvExecutor);
        } finally {
            if (message != null) {
                try {
                    // In finally, so the message is acknowledged even when the hand-off throws;
                    // with CLIENT_ACKNOWLEDGE this acknowledges every message consumed so far on
                    // receiveSession.
                    message.acknowledge();
                } catch (JMSException e) {
                    log.error("Error acknowledging the JMS message.", e);
                }
            }
        }
    }
}
