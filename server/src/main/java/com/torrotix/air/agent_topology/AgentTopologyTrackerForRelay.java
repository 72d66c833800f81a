/*
 * Listens on the relay's broker for ActiveMQ consumer advisories about the agent topic, and turns
 * each into a JSON online or offline event sent to the relayed-agent queue. registerWithJMS must
 * run first: it creates the session and producer that send uses, and it installs this object as
 * the advisory listener. onMessage records each new agent subscription's consumer id with the
 * endpoint id taken from its selector. A later removal advisory carries only the consumer id, and
 * the record lets it be reported for the same endpoint. The public methods are synchronized, so
 * the map and the JMS objects are used by one thread at a time.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.net.jms.JmsUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Watches the agents that subscribe, on the relay's broker, to the topic the server sends to
 * agents on, and reports each one coming and going to the server's relayed-agent queue.
 */
public class AgentTopologyTrackerForRelay implements MessageListener {

    private static final Logger log = Logger.getLogger(AgentTopologyTrackerForRelay.class);

    static final String AGENT_TOPIC = "agentTopic";
    static final String RELAYED_AGENT_QUEUE = "relayedAgentQueue";

    private final RelayId relayId;
    private final RelayInfo relayInfo;
    /** The endpoint of each agent subscription, by consumer id. */
    private final Map<String, String> consumer2endpoint = new HashMap<String, String>();
    /**
     * Set by registerWithJMS and cleared by close; send uses it to create each event's text
     * message.
     */
    private Session session;
    private MessageProducer producer;

    public AgentTopologyTrackerForRelay(RelayId relayId, RelayInfo relayInfo) {
        this.relayId = relayId;
        this.relayInfo = relayInfo;
    }

    public synchronized void registerWithJMS(Connection connection) throws JMSException {
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(new ActiveMQQueue(RELAYED_AGENT_QUEUE));
        // Events are sent non-persistent, so the broker does not store them to survive its own
        // restart.
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        // The advisory topic for AGENT_TOPIC receives a message each time a consumer of that topic
        // is added or removed on this broker.
        MessageConsumer consumer = session.createConsumer(
                AdvisorySupport.getConsumerAdvisoryTopic(new ActiveMQTopic(AGENT_TOPIC)));
        consumer.setMessageListener(this);
        log.info("Relay " + relayInfo + " (" + relayId + ") reports its agents to the server");
    }

    @Override
    public synchronized void onMessage(Message message) {
        // Advisories arrive as ActiveMQMessage with the broker command as their data structure;
        // any other message is ignored.
        if (!(message instanceof ActiveMQMessage)) {
            return;
        }
        Object data = ((ActiveMQMessage) message).getDataStructure();
        if (data instanceof ConsumerInfo) {
            ConsumerInfo info = (ConsumerInfo) data;
            String endpointId = getEndpoint(info.getSelector());
            // A consumer whose selector names no endpoint is not tracked, and neither is a
            // network-bridge subscription. Their later removal then finds no map entry and sends
            // no offline event.
            if (endpointId != null && !info.isNetworkSubscription()) {
                consumer2endpoint.put(info.getConsumerId().toString(), endpointId);
                send(AgentManager.AGENT_ONLINE_EVENT_TYPE, endpointId);
            }
        }
        else if (data instanceof RemoveInfo && ((RemoveInfo) data).isConsumerRemove()) {
            // Removing the entry here means a second removal advisory for the same consumer id
            // finds nothing and sends nothing.
            String endpointId = consumer2endpoint.remove(((RemoveInfo) data).getObjectId().toString());
            if (endpointId != null) {
                send(AgentManager.AGENT_OFFLINE_EVENT_TYPE, endpointId);
            }
        }
    }

    public synchronized void close() {
        JmsUtils.close(session);
        session = null;
        producer = null;
    }

    /**
     * Builds the JSON event with the type, relay id, endpoint id and current time in milliseconds.
     * Any exception from building or sending is logged and not rethrown, so onMessage always
     * returns normally.
     */
    private void send(String eventType, String endpointId) {
        try {
            JSONObject event = new JSONObject();
            event.put("event_type_name", eventType);
            event.put(AgentManager.AGENT_RELAY_ID_PROPERTY, relayId.getId());
            event.put(AgentManager.AGENT_ENDPOINT_ID_PROPERTY, endpointId);
            event.put(AgentManager.AGENT_TIMESTAMP_PROPERTY, System.currentTimeMillis());
            producer.send(session.createTextMessage(event.toString()));
            log.debug("Agent " + endpointId + ": " + eventType);
        }
        catch (Exception e) {
            log.error("Unable to report agent " + endpointId + " to the server", e);
        }
    }

    /**
     * @return the endpoint id of a selector <code>endpointId = 'id'</code>, else null
     */
    private static String getEndpoint(String selector) {
        // A selector counts only if it mentions endpointId and has an '='; otherwise the consumer
        // is not an agent subscription.
        if (selector == null || !selector.contains("endpointId") || selector.indexOf('=') < 0) {
            return null;
        }
        // Takes everything after the first '=', trims it and strips quotes; for example,
        // "endpointId = 'agent-7'" gives " 'agent-7'", then "'agent-7'", then "agent-7".
        return selector.substring(selector.indexOf('=') + 1).trim().replace("'", "");
    }
}
