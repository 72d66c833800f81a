/*
 * Event for a deleted agent that keeps the Agent object itself, so getSource and the inherited
 * getAgent return it without any database lookup. It carries its own JSON property naming the
 * DeletedAgentEvent type.
 */
package com.torrotix.ubuild.services.agent.events;

import com.torrotix.ubuild.domain.agent.Agent;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Event that is published when an agent is deleted.
 */
public class DeletedAgentEvent extends AgentChangeEvent {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DeletedAgentEvent.class);

    public static final String EVENT_NAME = "DeletedAgentEvent"; //$NON-NLS-1$
    public static final String TYPE_PROPERTY_NAME = "event_type_name"; //$NON-NLS-1$

    private final Agent agent;
    
    public DeletedAgentEvent(Agent agent) {
        super(agent.getEndpointId());
        // Runs after the superclass constructor has already set the AgentChangeEvent type, so this
        // later call supplies the DeletedAgentEvent name.
        this.setProperties(createJson());
        this.agent = agent;
    }
    
    @Override
    public Agent getSource() {
        return agent; 
    }
    

    private JSONObject createJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(TYPE_PROPERTY_NAME, EVENT_NAME);
        }
        catch (JSONException e) {
            throw new RuntimeException("Error creating event JSON", e); //$NON-NLS-1$
        }
        return result;
    }
}
