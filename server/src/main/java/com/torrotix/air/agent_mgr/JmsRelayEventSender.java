/*
 * Sends events as JSON text messages to a named queue, stamping each with this sender's relay id.
 * start must run before sendEvent, because it creates the session and producer that sendEvent
 * uses. stop closes and clears them so that start can create them again.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.net.jms.JmsUtils;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * An EventSender that adds the relay id to events before they are sent to the 
 * regular event queue.
 */
public class JmsRelayEventSender implements EventSender {
    private static final Logger log = Logger.getLogger(JmsRelayEventSender.class);

    private final ConnectionStrategyJmsActiveMQ connector;
    private final String queueName;
    private final String relayId;
    
    /** AMQ session */
    private Session session;
    /** AMQ producer */
    private MessageProducer producer;

    public JmsRelayEventSender(ConnectionStrategyJmsActiveMQ connector, String queueName, String relayId) {
        this.connector = connector;
        this.queueName = queueName;
        this.relayId = relayId;
    }

    public synchronized void start() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Creating " + getClass().getSimpleName() + " sending to queue " + queueName);
        }

        Connection connection = connector.getConnection();
        
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        
        Destination receiveQueue = new ActiveMQQueue(queueName);
        producer = session.createProducer(receiveQueue);
        // With non-persistent delivery, queued events are not kept across a broker restart.
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        if (log.isDebugEnabled()) {
            log.debug("Message producer created to queue " + queueName);
        }
    }

    public synchronized void stop() {
        // The producer is closed before its session, and both are nulled so a repeated stop does
        // nothing.
        if (producer != null) {
            JmsUtils.close(producer);
            producer = null;
        }
        
        if (session != null) {
            JmsUtils.close(session);
            session = null;
        }
    }

    public void sendEvent(Event event) {
        try {
            JSONObject jsonObject = event.getProperties();
            // Overwrites any relay id already in the event, such as the one AbstractAgentManager
            // sets from the status.
            jsonObject.put(AgentManager.AGENT_RELAY_ID_PROPERTY, relayId);

            String json = jsonObject.toString();
            log.trace("Sending message: " + json);

            TextMessage textMessage = session.createTextMessage(json);
            producer.send(textMessage);
        }
        catch (Exception e) {
            // Any JSON or JMS failure is rethrown unchecked, since this sendEvent declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
