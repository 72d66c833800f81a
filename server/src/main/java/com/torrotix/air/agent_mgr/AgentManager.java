package com.torrotix.air.agent_mgr;

/**
 * Tracks which agents are on-line and publishes changes as events. The constants below are the
 * event type names and JSON keys written into those events, so renaming one changes what every
 * receiver sees. AbstractAgentManager fills AGENT_TIMESTAMP_PROPERTY with the millisecond time
 * passed to sendAgentStatusEvent. JmsRelayEventSender also writes AGENT_RELAY_ID_PROPERTY,
 * replacing any value already present.
 */
public interface AgentManager {
    
    /** Event type name to indicate an agent has come online */
    public static final String AGENT_ONLINE_EVENT_TYPE = "AgentManager.AgentOnlineEvent";
    /** Event type name to indicate an agent has gone offline */
    public static final String AGENT_OFFLINE_EVENT_TYPE = "AgentManager.AgentOfflineEvent";
    /** Event property name for agent's relay */
    public static final String AGENT_RELAY_ID_PROPERTY = "AgentManager.RelayId";
    /** Event property name for agent's endpoint id */
    public static final String AGENT_ENDPOINT_ID_PROPERTY = "AgentManager.EndpointId";
    /** Event property name for the time that an event happened */
    public static final String AGENT_TIMESTAMP_PROPERTY = "AgentManager.Timestamp";
    
    /** 
     * Called prior to start() to allow caches or other state to be cleared.
     * Has the side effect of clearing the AgentManager of any references to agents
     * that no longer exist. Consideration must be made for immediate on-line 
     * agents because most on-line detection mechanisms are asynchronous, meaning
     * that it could take time for the AgentManager to detect that an agent is on-line, 
     * and therefore may not detect it again.
     */
    public void prepare();
    
    /**
     * Starts the Agent Manager.
     * 
     * @throws Exception if there is a problem starting the manager
     */
    public void start() throws Exception;
    
    /**
     * Stops the Agent Manager.
     */
    public void stop();
    
    /**
     * Returns true iff the agent is currently online.
     * 
     * @param endpointId the endpoint identifier
     * 
     * @return true iff the agent is currently online
     */
    public boolean isAgentOnline(String endpointId);
    
    /**
     * Returns the status of the given agent identified by its endpoint string. 
     * The status may be null if the AgentManager has not discovered the agent.
     * 
     * @param endpointId the endpoint identifier
     * 
     * @return the status of the given agent identified by its endpoint string. 
     */
    public AgentStatus getAgentStatus(String endpointId);
    
    /**
     * Returns all the agent endpoints.
     * 
     * @return all the agent endpoints.
     */
    public String[] getAgentEndpoints();
    
    /**
     * Returns the agents that this service sees as currently on-line.
     * 
     * @return the agents that this service sees as currently on-line.
     */
    public String[] getOnlineAgentEndpoints();
    
    /**
     * Returns the agents that this service sees as currently off-line.
     * 
     * @return the agents that this service sees as currently off-line.
     */
    public String[] getOfflineAgentEndpoints();
    
    /**
     * Republishes the list of on-line agents for the agent-service. This is
     * expected to be used at startup for any listeners that missed the
     * agent-connect events.
     */
    public void resendAllOnlineAgentStatusEvents();
    
    /**
     * Indicates that the agent with the given endpoint id has connected.
     * 
     * @param relayId The id of the relay through which the agent is connnected. May be null of directly-connected.
     * @param endpointId The agent endpoint id. Never null.
     */
    public void agentConnected(String relayId, String endpointId);
    
    /**
     * Indicates that the agent with the given endpoint id has disconnected.
     * 
     * @param relayId The id of the relay through which the agent is connnected. May be null of directly-connected.
     * @param endpointId The agent endpoint id. Never null.
     */
    public void agentDisconnected(String relayId, String endpointId);

    /**
     * Indicates that the relay has disconnected.
     * 
     * @param relayId The relay that has disconnected. Never null. 
     */
    public void relayDisconnected(String relayId);
    
    /**
     * Shared path for agentConnected and agentDisconnected. AbstractAgentManager passes true for a
     * connect and false for a disconnect. relayId may be null for directly connected agents.
     */
    public void agentStatusChanged(String relayId, String endpointId, boolean online);
}
