package com.torrotix.air.agent_mgr;

import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.net.jms.JmsUtils;
import com.torrotix.commons.util.StringUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Abstract base class for strategies that detect on-line and off-line agents.
 */
public abstract class JmsAgentDetectionStrategy implements AgentDetectionStrategy, MessageListener {
    
    
    /** AMQ connection */
    protected ConnectionStrategyJmsActiveMQ connector;
    /** AMQ session */
    protected Session session;
    /** AMQ consumer */
    protected MessageConsumer consumer;

    /**
     * Used by the subclass onMessage handlers. It must be set before start(), because messages can
     * arrive as soon as the listener is registered.
     */
    protected AgentManager agentManager;
    
    public JmsAgentDetectionStrategy(ConnectionStrategyJmsActiveMQ connector) {
        this.connector = connector;
    }
    
    @Override
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }
    
    @Override
    public synchronized void start() throws Exception {
        Connection connection = connector.getConnection();
        
        // Non-transacted, auto-acknowledge session: each message is acknowledged once onMessage
        // returns.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination destination = getDestination();
        consumer = session.createConsumer(destination);
        // The listener is registered last, so no delivery begins before the session and consumer
        // exist.
        consumer.setMessageListener(this);
    }

    @Override
    public synchronized void stop() {
        // The consumer is closed before its session. Both fields are cleared so that stop() can be
        // called again.
        if (consumer != null) {
            JmsUtils.close(consumer);
            consumer = null;
        }
        
        if (session != null) {
            JmsUtils.close(session);
            session = null;
        }
    }
    
    /**
     * Returns the destination so that messages can be consumed from it.
     * 
     * @return the destination to consume from.
     */
    protected abstract Destination getDestination();
    
    /**
     * Extracts an endpoint id from a message selector expected to be in the following format:
     * <pre>
     * endpointId='<endpontId>'
     * </pre>
     * <p/>
     * Furthermore, the expression must not have other terms such as additional 'and' clauses.
     * 
     * @param selector The JMS message selector expression to attempt to pull an endpoint id from
     * 
     * @return The extracted endpoint id from the selector, or null if one is not found.
     */
    protected String getEndpointFromSelector(String selector) {
        // Example: "endpointId='a1'" has its '=' at index 10. The text after it is "'a1'", and
        // stripping the quotes gives a1. A null or empty selector, or one without "endpointId" and
        // an '=' after position 0, gives null.
        String endpointId = null;
        
        if (!StringUtil.isEmpty(selector)) {
            int equalIndex = selector.indexOf("=");
            
            if (selector.contains("endpointId") 
                    && equalIndex > 0) {
                // Takes everything after the first '='. Any further clause would end up in the
                // result, which is why the selector must hold only the one term.
                endpointId = selector.substring(equalIndex + 1)
                                     .trim();
                
                // Each quote is stripped on its own, so a value with only one quote still loses
                // it.
                if (endpointId.startsWith("'")) {
                    endpointId = endpointId.substring(1);
                }
                if (endpointId.endsWith("'")) {
                    endpointId = endpointId.substring(0, endpointId.length() - 1);
                }
            }
        }
        
        return endpointId;
    }
}
