/*
 * Event whose source is an agent's endpoint id, tagged with a JSON property naming the event type.
 * getAgent resolves the source to an Agent: it returns the source directly when it already is one.
 * Otherwise it looks the agent up by the source's string form, and returns null if that lookup
 * throws a persistence error.
 */
package com.torrotix.ubuild.services.agent.events;

import com.torrotix.air.services.event.Event;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AgentChangeEvent extends Event {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AgentChangeEvent.class);

    public static final String EVENT_NAME = "AgentChangeEvent"; //$NON-NLS-1$
    public static final String TYPE_PROPERTY_NAME = "event_type_name"; //$NON-NLS-1$

    public AgentChangeEvent(String endpoint) {
        super(endpoint);
        this.setProperties(createJson());
    }

    public Agent getAgent() {
        Agent result = null;

        try {
            Object source = this.getSource();
            // DeletedAgentEvent overrides getSource to return the Agent itself, so for it this
            // branch returns the agent with no database lookup.
            if (source instanceof Agent) {
                return (Agent) source;
            }
            String endpointId = String.valueOf(source);
            result = AgentFactory.getInstance().restoreByEndpointId(endpointId);
        }
        catch (PersistenceException e) {
            log.error("Unable to restore agent from the database."); //$NON-NLS-1$
        }

        return result;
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
