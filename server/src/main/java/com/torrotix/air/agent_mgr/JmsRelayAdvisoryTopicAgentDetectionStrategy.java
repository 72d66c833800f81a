package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;

import org.apache.activemq.command.ConsumerInfo;
import org.apache.log4j.Logger;

/**
 * Relay-side variant. A consumer on the topic that has no endpoint selector is treated as a server
 * attaching, and triggers a full resend of on-line events.
 */
public class JmsRelayAdvisoryTopicAgentDetectionStrategy extends JmsAdvisoryTopicAgentDetectionStrategy {
    private static final Logger log = Logger.getLogger(JmsAdvisoryTopicAgentDetectionStrategy.class);
    
    public JmsRelayAdvisoryTopicAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector, String topicName) {
        super(connector, topicName);
    }

    /**
     * A new server (re)connected to the relay, so we need to send another on-line
     * message for the agent so the new server knows it is on-line.
     * 
     * @see com.torrotix.air.agent_mgr.JmsAdvisoryTopicAgentDetectionStrategy#consumerConnectedWithoutEndpointId(org.apache.activemq.command.ConsumerInfo)
     */
    @Override
    protected void consumerConnectedWithoutEndpointId(ConsumerInfo info) {
        log.debug("Server connected to relay agent topic. Resending online agent event messages...");
        // Resends one event per on-line agent, and does so again for every such consumer that
        // connects.
        agentManager.resendAllOnlineAgentStatusEvents();
    }
}
