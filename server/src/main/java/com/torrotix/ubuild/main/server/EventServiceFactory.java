/*
 * Builds the server's agent handling on top of one shared synchronous event service.
 * configureEventService stores the JMS connection strategy first. It then registers the
 * agent-change and dynamic-pool listeners and starts the dynamic agent pool service. Only after
 * that does it register the agent event listener and start a relay agent manager fed by three JMS
 * detection strategies combined into one. The pool service and the agent manager are both added to
 * the service registry. Because the event service is static, every caller gets the same instance.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_mgr.CompoundAgentDetectionStrategy;
import com.torrotix.air.agent_mgr.JmsAdvisoryTopicAgentDetectionStrategy;
import com.torrotix.air.agent_mgr.JmsRelayConnectionAdvisoryAgentDetectionStrategy;
import com.torrotix.air.agent_mgr.JmsRelayedAgentQueueAgentDetectionStrategy;
import com.torrotix.air.agent_mgr.RelayAgentManager;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.services.event.EventService;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.services.agent.AgentChangeListener;
import com.torrotix.ubuild.services.agent.AgentEventListener;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolChangeListener;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolService;

import org.apache.log4j.Logger;

/**
 * This factory initializes the event and agent services.
 * To initialize the event and agent services,
 * call {@link #configureEventService}.
 */
public class EventServiceFactory {

    /**
     * Log4J Logger.
     */
    private static final Logger log = 
        Logger.getLogger(EventServiceFactory.class.getName());

    /**
     * Set on the first getInstance call and returned on every later one.
     */
    private static EventServiceFactory instance;

    /**
     * Created when the class loads, so it exists before any configuration and is shared by all
     * instances.
     */
    private static EventService eventService = new SynchronousEventService();

    /**
     * Destination name given to the direct-agent detection strategy.
     */
    public static final String sendTopicName = "agentTopic";

    /**
     * Destination name given to the relayed-agent detection strategy.
     */
    public static final String relayedAgentQueueName = "relayedAgentQueue";

    /**
     * These volatile references are written only inside the start methods below.
     */
    private volatile AgentEventListener agentEventListener;
    private volatile AgentChangeListener agentChangeListener;
    private volatile DynamicAgentPoolChangeListener dynamicAgentPoolChangeListener;
    private volatile AgentManager agentManager;
    private volatile DynamicAgentPoolService dynamicAgentPoolService;

    private volatile ConnectionStrategy jmsConnectionStrategy;

    /**
     * Gets the singleton instance
     * @return the instance
     */
    public static EventServiceFactory getInstance() {
        // There is no locking here; the first caller that sees null creates the instance.
        if (EventServiceFactory.instance == null) {
            EventServiceFactory.instance = new EventServiceFactory();
        }
        return EventServiceFactory.instance;
    }
    
    
    /**
     * @return the eventService
     * @throws Exception on error
     */
    public EventService getEventService()
            throws Exception {
        // Returns the static service whether or not configureEventService has run.
        return EventServiceFactory.eventService;
    }
    
    
    /**
     * Set up the agent pool service and the agent manager.
     * @param jmsConnectionStrategy the JMS connection strategy used for agent detection
     * @throws Exception on error
     */
    public void configureEventService(ConnectionStrategy jmsConnectionStrategy) 
    throws Exception {
        log.info("Configuring Event Service...");

        // This must be stored before the start steps, because startAgentManager reads and casts
        // this field.
        this.jmsConnectionStrategy = jmsConnectionStrategy;
        
        // add the agent pool service
        startAgentPoolService();
        
        // add the agent manager
        startAgentManager();
        
        log.info("  done");
    }
    
    
    /**
     * Start the agent manager
     * @throws Exception on error
     */
    private void startAgentManager() 
    throws Exception {    

        // All three detectors cast the strategy to the ActiveMQ type, so any other
        // ConnectionStrategy fails here with a ClassCastException.
        AgentDetectionStrategy directAgentStrategy = 
            new JmsAdvisoryTopicAgentDetectionStrategy(
                    (ConnectionStrategyJmsActiveMQ) jmsConnectionStrategy,
                sendTopicName);

        AgentDetectionStrategy relayedAgentStrategy =
            new JmsRelayedAgentQueueAgentDetectionStrategy(
                    (ConnectionStrategyJmsActiveMQ) jmsConnectionStrategy,
                relayedAgentQueueName);
        AgentDetectionStrategy connectionStrategy =
            new JmsRelayConnectionAdvisoryAgentDetectionStrategy(
                    (ConnectionStrategyJmsActiveMQ) jmsConnectionStrategy);
        
        // Direct, relayed and relay-connection detection are joined into the single strategy the
        // manager receives.
        CompoundAgentDetectionStrategy allDetectors =
            new CompoundAgentDetectionStrategy(
                new AgentDetectionStrategy[] { directAgentStrategy, relayedAgentStrategy, connectionStrategy });
        
        this.agentEventListener = new AgentEventListener();
        // The listener is registered before the manager, which is handed the same event service,
        // is started.
        eventService.registerEventListener(this.agentEventListener);
        this.agentManager = new RelayAgentManager(allDetectors, eventService);
        this.agentManager.start();

        // The manager is registered only after start returns; if start throws, it never reaches
        // the registry.
        ServiceRegistry.getInstance().registerService(this.agentManager);
    }
    
    
    /**
     * Start the agent pool service
     */
    private void startAgentPoolService() throws Exception {
        // add the agent change listener
        this.agentChangeListener = new AgentChangeListener();
        eventService.registerEventListener(this.agentChangeListener);
        
        this.dynamicAgentPoolChangeListener = new DynamicAgentPoolChangeListener();
        eventService.registerEventListener(this.dynamicAgentPoolChangeListener);
        
        this.dynamicAgentPoolService = DynamicAgentPoolService.getInstance();
        ServiceRegistry.getInstance().registerService(this.dynamicAgentPoolService);
        // initialize runs after registration, so the service is already in the registry while it
        // initializes.
        this.dynamicAgentPoolService.initialize();
    }
}
