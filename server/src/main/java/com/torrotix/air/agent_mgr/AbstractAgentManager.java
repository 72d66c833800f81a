package com.torrotix.air.agent_mgr;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base manager that registers itself with the detection strategy and turns status changes into
 * events. Subclasses supply the status lookups and agentStatusChanged.
 */
public abstract class AbstractAgentManager implements AgentManager {
    private static final Logger log = Logger.getLogger(AbstractAgentManager.class);
    
    /** Strategy used to detect on-line and off-line agents */
    protected final AgentDetectionStrategy agentDetector;
    /** Used to send agent status change events */
    private EventSender eventSender;
    
    public AbstractAgentManager(AgentDetectionStrategy agentDetector, EventSender eventSender) {
        this.agentDetector = agentDetector;
        // The detector gets a reference to this object while the constructor is still running.
        // Subclass fields are not yet initialised at this point.
        this.agentDetector.setAgentManager(this);
        this.eventSender = eventSender;
    }

    @Override
    /** Called prior to start() to allow caches or other state to be cleared */
    public void prepare() {
    }
    
    /**
     * Starts the Agent Manager.
     * 
     * @throws Exception if there is a problem starting the manager
     */
    public void start() throws Exception {
        agentDetector.start();
    }
    
    /**
     * Stops the Agent Manager.
     */
    public void stop() {
        agentDetector.stop();
    }

    
    /**
     * Publishes the list of on-line agents for the agent-service. This is
     * expected to be used at startup for any listeners that missed the
     * agent-connect events.
     */
    public void resendAllOnlineAgentStatusEvents() {
        // One timestamp is taken for the whole batch, so every resent event carries the same time.
        long time = System.currentTimeMillis();
        String[] onlineAgentEndpoints = getOnlineAgentEndpoints();
        log.info("Resending online event for " + onlineAgentEndpoints.length + " endpoints...");
        for (String onlineEndpointId : onlineAgentEndpoints) {
            AgentStatus status = getAgentStatus(onlineEndpointId);
            sendAgentStatusEvent(status, time);
        }
    }
    
    @Override
    public void agentConnected(String relayId, String endpointId) {
        // Connect and disconnect share one path through agentStatusChanged. Only the online flag
        // differs.
        agentStatusChanged(relayId, endpointId, true);
    }

    @Override
    public void agentDisconnected(String relayId, String endpointId) {
        agentStatusChanged(relayId, endpointId, false);
    }
    
    /**
     * Sends an agent status event.
     * 
     * @param status The current agent status that the event should be based on
     */
    protected void sendAgentStatusEvent(AgentStatus status, long time) {
        // The event type follows the status object's flag, not which callback led here.
        String eventType = status.isOnline()
            ? AGENT_ONLINE_EVENT_TYPE
            : AGENT_OFFLINE_EVENT_TYPE;
        log.trace("Sending " + status.getEndpointId() + " as " + eventType);
        JSONObject json = new JSONObject();
        try {
            json.put("event_type_name", eventType);
            json.put(AGENT_RELAY_ID_PROPERTY, status.getRelayId());
            json.put(AGENT_ENDPOINT_ID_PROPERTY, status.getEndpointId());
            json.put(AGENT_TIMESTAMP_PROPERTY, time);
        }
        catch (JSONException e) {
            log.error("Unable to construct agent offline event for event service.", e);
        }
        Event event = new Event(json);
        // Send failures are logged and never thrown, so one failed send does not stop the resend
        // loop above.
        try {
            eventSender.sendEvent(event);

            if (log.isDebugEnabled()) {
                log.debug("Sent agent "  + eventType + " for agent " + status.getEndpointId());
            }
        }
        catch (Exception e) {
            log.error("Failed to send agent "  + eventType + " for agent " + status.getEndpointId(), e);
        }
    }
}
