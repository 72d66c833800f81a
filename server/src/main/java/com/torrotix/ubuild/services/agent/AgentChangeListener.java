/*
 * Keeps the dynamic agent pool in step with agent changes: handleEvent takes the agent out of an
 * AgentChangeEvent or a DeletedAgentEvent and passes it to the DynamicAgentPoolService singleton's
 * updateAgent. A failed update is logged and not rethrown.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.services.agent.events.AgentChangeEvent;
import com.torrotix.ubuild.services.agent.events.DeletedAgentEvent;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolService;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolUpdateException;

import org.apache.log4j.Logger;

public class AgentChangeListener implements EventListener {

    private static final Logger log = Logger.getLogger(AgentChangeListener.class);

    /**
     * Returns null for criteria, as AgentEventListener does.
     */
    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        return new String[] { "AgentChangeEvent" };
    }

    /**
     * Takes the agent from either an AgentChangeEvent or a DeletedAgentEvent. For any other event,
     * agent stays null and is still passed to updateAgent.
     */
    public void handleEvent(Event event) {
        Agent agent = null;

        if (event instanceof AgentChangeEvent) {
            AgentChangeEvent agentChangeEvent = (AgentChangeEvent) event;
            agent = agentChangeEvent.getAgent();
        }
        else if(event instanceof DeletedAgentEvent) {
            DeletedAgentEvent deletedAgentEvent = (DeletedAgentEvent) event;
            // A deleted event carries its agent as the event source.
            agent = deletedAgentEvent.getSource();
        }

        // Only DynamicAgentPoolUpdateException is caught; any other exception from updateAgent
        // reaches the caller of handleEvent.
        try {
            DynamicAgentPoolService.getInstance().updateAgent(agent);
        }
        catch (DynamicAgentPoolUpdateException e) {
            // The failure is logged with its stack trace, and handleEvent then returns normally.
            log.error(e.getMessage(), e);
        }
    }
}
