/*
 * Listens on a named JMS queue for JSON agent status events and turns each into a connect or
 * disconnect call on the agent manager inherited from the base strategy. The queue name given at
 * construction becomes the destination. Each text message is parsed for its event type, relay id
 * and endpoint id before it is dispatched.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class JmsRelayedAgentQueueAgentDetectionStrategy extends JmsAgentDetectionStrategy {
    
    /*
     * Logging & tracing
     */
    private static final Logger log = Logger.getLogger(JmsRelayedAgentQueueAgentDetectionStrategy.class);
    
    /**
     * Fixed at construction; each call to getDestination builds a new ActiveMQQueue from it.
     */
    private final String queueName;
    
    /**
     * Creates a new listener
     */
    public JmsRelayedAgentQueueAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector, String queueName) {
        super(connector);
        this.queueName = queueName;
    }
    
    /**
     * @see com.torrotix.air.agent_mgr.JmsAgentDetectionStrategy#getDestination()
     */
    @Override
    public Destination getDestination() {
        log.debug("Creating " + this.getClass().getSimpleName() + " listening to queue " + queueName);
        return new ActiveMQQueue(queueName);
    }
    
    /**
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message) {
        log.trace(this.getClass().getSimpleName() + " received a message: " + message);
        // Only text bodies can hold the JSON payload, so any other kind of message is logged and
        // dropped.
        if (message instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message;
            try {
                String jsonEvent = textMessage.getText();
                JSONObject json = new JSONObject(jsonEvent);
                // All three fields are read before the type is checked, so a message lacking any
                // of them fails here even if its type would be unrecognized; Jettison's getString
                // throws on a missing key and the catch below logs it.
                String msgType = json.getString("event_type_name");
                String relayId = json.getString("AgentManager.RelayId");
                String endpointId = json.getString("AgentManager.EndpointId");
                
                // Only the exact online and offline type names trigger a call; any other type is
                // logged as a warning and has no effect.
                if ("AgentManager.AgentOnlineEvent".equals(msgType)) {
                    this.agentManager.agentConnected(relayId, endpointId);
                }
                else if ("AgentManager.AgentOfflineEvent".equals(msgType)) {
                    this.agentManager.agentDisconnected(relayId, endpointId);
                }
                else {
                    log.warn("Error processing agent status message with unrecognized message type: " + msgType);
                }
            }
            catch (Exception e) {
                log.error("Error processing agent status message", e);
            }
        }
        else {
            log.warn(this.getClass().getSimpleName() + " ignoring message of type " + message.getClass());
        }
    }
}
