/*
 * Tracks agents by watching the broker's consumer advisory topic for the configured topic. A new
 * consumer whose selector names an endpoint marks that agent connected, and removal of that
 * consumer marks it disconnected. The consumer id links the two advisories through
 * connection2endpoint, which is filled on connect and emptied on remove. Consumers without an
 * endpoint in their selector go to a protected hook that only logs here and that subclasses
 * override. The relay id is always passed as null, treating these agents as directly connected.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.ConsumerId;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;

/**
 * Uses an advisory topic to detect when agents connect and disconnect.
 */
public class JmsAdvisoryTopicAgentDetectionStrategy extends JmsAgentDetectionStrategy {
    private static final Logger log = Logger.getLogger(JmsAdvisoryTopicAgentDetectionStrategy.class);
    
    private final String topicName;
    /**
     * Maps consumer id strings to endpoint ids; an entry lives from the ConsumerInfo advisory
     * until the matching consumer removal.
     */
    private final Map<String, String> connection2endpoint = new HashMap<String, String>();
    
    public JmsAdvisoryTopicAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector, String topicName) {
        super(connector);
        this.topicName = topicName;
    }

    @Override
    public Destination getDestination() {
        // The advisory topic is derived from the watched topic, so only consumers of that topic
        // are reported.
        Destination receiveTopic = new ActiveMQTopic(topicName);
        Destination advisoryDst = AdvisorySupport.getConsumerAdvisoryTopic((ActiveMQDestination) receiveTopic);
        log.debug("Creating " + getClass().getSimpleName() + " listening to advisory topic " 
                + advisoryDst);
        return advisoryDst;
    }

    @Override
    public void onMessage(Message message) {
        log.trace("AgentDetectionStrategyJmsAdvisory received a message: " + message);
        
        // Check for other advisory messages like ProducerInfo messages in KahaDB
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage) message;
            switch (amqMessage.getDataStructure().getDataStructureType()) {
            case CommandTypes.CONSUMER_INFO:
                ConsumerInfo info = (ConsumerInfo) amqMessage.getDataStructure();
                log.trace("It is a ConsumerInfo message.");
                // A selector of endpointId='abc' yields abc; a missing or unmatched selector
                // yields null.
                String selector = info.getSelector();
                String endpointId = getEndpointFromSelector(selector);
                if (endpointId != null) {
                    consumerConnectedWithEndpointId(info, endpointId);
                }
                else {
                    consumerConnectedWithoutEndpointId(info);
                }
                break;
            case CommandTypes.REMOVE_INFO:
                RemoveInfo removeInfo = (RemoveInfo) amqMessage.getDataStructure();
                log.trace("It is a RemoveInfo message.");
                // Removals that are not of consumers are ignored.
                if (removeInfo.isConsumerRemove()) {
                    log.trace("It is a ConsumerRemove message.");
                    ConsumerId consumerId = (ConsumerId) removeInfo.getObjectId();
                    // endpointId is the variable declared in the case above, since switch cases
                    // share one scope. Removing the mapping means a second removal advisory for
                    // the same consumer reports nothing, and consumers that were never mapped are
                    // ignored.
                    endpointId = connection2endpoint.remove(consumerId.toString());
                    if (endpointId != null) {
                        agentManager.agentDisconnected(null, endpointId);
                    }
                }
                break;
            // Any other advisory type, including topic structures, is only logged at debug level.
            case CommandTypes.ACTIVEMQ_TOPIC:
            default:
                // TODO maybe the same thing for connections to get rid of a reference for a dead connection?
                if (log.isDebugEnabled()) {
                    log.debug("Received advisory message that is not a connection or removal: "
                            + amqMessage.getDataStructureType());
                }
            }
        }
        else {
            log.debug("AgentDetectionStrategyJmsAdvisory ignoring message of type " 
                    + message.getClass());
        }
    }
    
    /**
     * A repeated consumer id overwrites its earlier endpoint mapping.
     */
    protected void consumerConnectedWithEndpointId(ConsumerInfo info, String endpointId) {
        connection2endpoint.put(info.getConsumerId().toString(), endpointId);
        agentManager.agentConnected(null, endpointId);
    }
    
    protected void consumerConnectedWithoutEndpointId(ConsumerInfo info) {
        // Subclasses can implement specific behaviour for other consumer connections that do not
        // have an endpoint filter.
        String selector = info.getSelector();
        log.debug("Unable to get endpointId from selector: " + selector);
    }
}
