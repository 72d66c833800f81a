/*
 * Watches the broker's connection advisory topic and asks the agent manager to resend the status
 * of every online agent. This happens when a connection whose client id ends in "outbound" is
 * reported. getDestination supplies the advisory topic, and onMessage filters the advisory
 * messages down to connection info records before applying that suffix check.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.log4j.Logger;

public class JmsServerConnectionAdvisoryAgentDetectionStrategy extends JmsAgentDetectionStrategy {
    
    /*
     * Logging & tracing
     */
    private static final Logger log = Logger.getLogger(JmsServerConnectionAdvisoryAgentDetectionStrategy.class);
    
    /**
     * Creates a new listener
     */
    public JmsServerConnectionAdvisoryAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector) {
        super(connector);
    }
    
    /**
     * @see com.torrotix.air.agent_mgr.JmsAgentDetectionStrategy#getDestination()
     */
    @Override
    public Destination getDestination() {
        log.debug("Creating " + this.getClass().getSimpleName() + " listening connection advisory topic");
        return AdvisorySupport.getConnectionAdvisoryTopic();
    }
    
    /**
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message) {
        // Guarded so that the message is not turned into a string unless trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace(this.getClass().getSimpleName() + " received a message: " + message);
        }
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage) message;
            // Only CONNECTION_INFO advisories are handled; any other data structure type falls
            // through the switch with no action.
            switch (amqMessage.getDataStructure().getDataStructureType()) {
                case CommandTypes.CONNECTION_INFO: {
                    final ConnectionInfo info = (ConnectionInfo) amqMessage.getDataStructure();
                    final String clientId = info.getClientId();
                    if (this.isServerConnection(clientId)) {
                        // a server connected, so resend the status of all online agents
                        this.agentManager.resendAllOnlineAgentStatusEvents();
                    }
                    break;
                }
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug(this.getClass().getSimpleName() + " ignoring message of type " + message.getClass());
        }
    }
    
    /**
     * Classifies a client id by its suffix alone: for example "relay1-outbound" gives true while
     * "outbound-relay1" gives false.
     */
    protected boolean isServerConnection(String clientId) {
        final boolean result = clientId.endsWith("outbound");
        if (log.isTraceEnabled()) {
            log.trace("Checking that " + clientId + " has \"outbound\": " + result);
        }
        return result;
    }
}
