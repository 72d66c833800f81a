/*
 * Tracks agent relays by watching the consumer advisory topic for the configured topic. A consumer
 * whose selector yields an id is recorded as a relay under its consumer id, and a later consumer
 * removal tells the manager that the relay disconnected so its relayed agents can be marked
 * offline. The selector is parsed with the same endpointId='...' rule used for agents, but the
 * value is treated as a relay id. Connecting relays are only recorded; the manager is told nothing
 * until removal.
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

public class JmsRelayAdvisoryAgentDetectionStrategy extends JmsAgentDetectionStrategy {
    private static final Logger log = Logger.getLogger(JmsRelayAdvisoryAgentDetectionStrategy.class);

    private final String topicName;
    /**
     * Maps consumer id strings to relay ids, filled on ConsumerInfo and emptied on consumer
     * removal.
     */
    private final Map<String, String> consumerIdToRelayIdMap = new HashMap<String, String>();
    
    public JmsRelayAdvisoryAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector, String topicName) {
        super(connector);
        this.topicName = topicName;
    }

    @Override
    public Destination getDestination() {
        log.debug("Creating " + getClass().getSimpleName() 
                + " listening to topic " + topicName);
        Destination receiveTopic = new ActiveMQTopic(topicName);
        // The consumer advisory for the watched topic reports when its consumers are added or
        // removed.
        Destination advisoryDst = AdvisorySupport.getConsumerAdvisoryTopic((ActiveMQDestination) receiveTopic);
        
        return advisoryDst;
    }

    @Override
    public void onMessage(Message message) {
        log.trace(getClass().getSimpleName() + " received a message: " + message);
        
        // Check for other advisory messages like ProducerInfo messages in KahaDB
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage) message;
            switch (amqMessage.getDataStructure().getDataStructureType()) {
            case CommandTypes.CONSUMER_INFO:
                ConsumerInfo info = (ConsumerInfo) amqMessage.getDataStructure();
                String selector = info.getSelector();
                // For a selector like endpointId='r1' this gives r1, which is then used as the
                // relay id.
                String relayId = getEndpointFromSelector(selector);
                if (relayId != null) {
                    consumerIdToRelayIdMap.put(info.getConsumerId().toString(), relayId);
                    log.trace("Agent relay '" + relayId + "' connected");
                }
                else {
                    log.debug("Unable to get endpointId from selector: " + selector);
                }
                break;
            case CommandTypes.REMOVE_INFO:
                RemoveInfo removeInfo = (RemoveInfo) amqMessage.getDataStructure();
                if (removeInfo.isConsumerRemove()) {
                    ConsumerId consumerId = (ConsumerId) removeInfo.getObjectId();
                    // relayId reuses the variable declared in the case above, since switch cases
                    // share one scope. The mapping is removed so the same consumer id cannot be
                    // matched again.
                    relayId = consumerIdToRelayIdMap.remove(consumerId.toString());
                    log.trace("Agent relay '" + relayId + "' disconnected. "
                            + "Marking its relayed agents offline.");
                    agentManager.relayDisconnected(relayId);
                }
                break;
            // Other advisory types are only logged.
            case CommandTypes.ACTIVEMQ_TOPIC:
            default:
                if (log.isDebugEnabled()) {
                    log.debug("Received advisory message that is not a connection or removal: "
                            + amqMessage.getDataStructureType());
                }
            }
        }
        else {
            log.debug(getClass().getSimpleName() + " ignoring message of type " 
                    + message.getClass());
        }
    }
}
