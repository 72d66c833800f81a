package com.torrotix.ubuild.services.agent.events;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

import java.io.Serializable;

/**
 * A model listener event for an Agent.
 */
public abstract class AgentEvent
    extends SerializableSourceEventObject
    implements Serializable {
    
    /**
     * UID for Serializable.
     */
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Constructor.
     * @param endpoint The endpoint.
     */
    protected AgentEvent(String endpoint) {
        super(endpoint);
    }
    
    
    /**
     * @return the agent (source).
     */
    @Override
    public Agent getSource() {
        // Restores the agent on every call, so each call goes to the factory; persistence failures
        // are rethrown unchecked.
        try {
            Agent source = AgentFactory.getInstance()
                .restoreByEndpointId(getEndpoint());

            return source;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }


    /**
     * @return the endpoint of this change
     */
    public String getEndpoint() {
        // The raw source is the endpoint string given to the constructor.
        return (String) super.getSource();
    }
}
