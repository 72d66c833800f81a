/*
 * Tracks agent relays by broker connection rather than by consumer. It listens to the connection
 * advisory topic, records each new connection whose client id carries a relay id, and reports that
 * relay as disconnected when the connection's removal advisory arrives. connectionIdToRelayIdMap
 * links the two advisories by connection id. Connections whose client id has no relay id are never
 * recorded, so their removals are ignored.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;

public class JmsRelayConnectionAdvisoryAgentDetectionStrategy extends JmsAgentDetectionStrategy {
    private static final Logger log = Logger.getLogger(JmsRelayConnectionAdvisoryAgentDetectionStrategy.class);
    
    private Map<String, String> connectionIdToRelayIdMap = new HashMap<String, String>();
    
    public JmsRelayConnectionAdvisoryAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector) {
        super(connector);
    }

    @Override
    public Destination getDestination() {
        log.debug("Creating " + getClass().getSimpleName() 
                + " listening connection advisory topic");
        // The connection advisory takes no destination, so no topic name is needed.
        Destination advisoryDst = AdvisorySupport.getConnectionAdvisoryTopic();
        
        return advisoryDst;
    }

    @Override
    public void onMessage(Message message) {
        log.trace(getClass().getSimpleName() + " received a message: " + message);
        
        // Check for other advisory messages like ProducerInfo messages in KahaDB
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage) message;
            switch (amqMessage.getDataStructure().getDataStructureType()) {
            case CommandTypes.CONNECTION_INFO:
                ConnectionInfo info = (ConnectionInfo) amqMessage.getDataStructure();
                
                String clientId = info.getClientId();
                // For a client id of host-agentRelay-r1_outbound-2 this yields agentRelay-r1.
                String relayId = getRelayIdFromClientId(clientId);
                
                if (relayId != null) {
                    try {
                        String connectionId = info.getConnectionId().toString();
                        connectionIdToRelayIdMap.put(connectionId, relayId);
                        log.trace("Agent relay '" + relayId + "' connected");
                    }
                    catch (Exception e) {
                        log.debug("Unable to get relay id from client id: " + clientId);
                    }
                }
                break;
            case CommandTypes.REMOVE_INFO:
                RemoveInfo removeInfo = (RemoveInfo) amqMessage.getDataStructure();
                // clientId reuses the variable from the case above but here holds the removed
                // object's id, which matches the connection ids stored on connect. Any removed id
                // that was not recorded, consumer or otherwise, finds nothing.
                clientId = removeInfo.getObjectId().toString();
                relayId = connectionIdToRelayIdMap.remove(clientId);
                if (relayId != null) {
                    log.trace("Agent relay '" + relayId + "' disconnected. "
                            + "Marking its relayed agents offline.");
                    
                    agentManager.relayDisconnected(relayId);
                }
                
                break;
            // Other advisory types are ignored without logging.
            case CommandTypes.ACTIVEMQ_TOPIC:
            default:
                break;
            }
        }
        else {
            log.debug(getClass().getSimpleName() + " ignoring message of type " 
                    + message.getClass());
        }
    }
    
    /**
     * Takes the last occurrence of agentRelay- and the first _outbound after it, and keeps the
     * prefix in the result; returns null when either marker is missing. For
     * host-agentRelay-a-agentRelay-b_outbound the result is agentRelay-b.
     */
    protected String getRelayIdFromClientId(String clientId) {
        String relayId = null;
        
        int start = clientId.lastIndexOf("agentRelay-");
        if (start >= 0) {
            int end = clientId.indexOf("_outbound", start);
            if (end > start) {
                relayId = clientId.substring(start, end);
            }
        }
        
        log.trace("got relayId '" + relayId + "' from clientId '" + clientId + "'");

        return relayId;
    }
}
