/*
 * Marks agents online or offline through AgentManager when an online or offline event arrives,
 * with the update done inside a system unit of work. getEventTypes names the two event types this
 * listener handles. Both the event type and the endpoint id are read from string fields of the
 * event.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

public class AgentEventListener implements EventListener {
    
    private static final Logger log = Logger.getLogger(AgentEventListener.class);
    
    /**
     * Constructor.
     */
    public AgentEventListener() {
    }
    
    
    public void handleEvent(Event event) {
        String eventType = event.getString("event_type_name");
        String endpointId = event.getString("AgentManager.EndpointId");
        log.debug("Agent event from " + endpointId + " of type " + eventType);
        
        UnitOfWork uow = null;
        try {
            // The unit of work is committed only after a recognised event type; any other type
            // opens and closes it without a commit.
            uow = UnitOfWork.createSystemUnitOfWork();
            AgentManager ahpAgentManager = AgentManager.getInstance();
            
            if ("AgentManager.AgentOnlineEvent".equals(eventType)) {
                ahpAgentManager.markAgentOnline(endpointId);
                uow.commit();
            }
            
            else if ("AgentManager.AgentOfflineEvent".equals(eventType)) {
                ahpAgentManager.markAgentOffline(endpointId);
                uow.commit();
            }
            
        }
        catch (Throwable e) {
            log.error("Error processing agent event", e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
        
        
    }


    /**
     * Returns null rather than an empty array.
     */
    public Criteria[] getCriteria() {
        // no criteria
        return null;
    }

    
    public String[] getEventTypes() {
        return new String[] { "AgentManager.AgentOnlineEvent", "AgentManager.AgentOfflineEvent" };
    }
}
