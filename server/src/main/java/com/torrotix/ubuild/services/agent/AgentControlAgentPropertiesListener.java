/*
 * Receives the reply to the properties request that AgentControl.updateAgentInformation sends, and
 * hands the agent's properties, system properties and environment maps to an
 * AgentInformationCallback. The same callback gets the version reply from
 * AgentControlAgentVersionListener, so the two replies reach it independently of each other.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentPropertiesListener;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;

import org.apache.log4j.Logger;

class AgentControlAgentPropertiesListener
implements AgentPropertiesListener {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AgentControlAgentVersionListener.class);
    
    /**
     * Used only to name the agent in log messages; the callback is what carries the reply onward.
     */
    private final String endpointId;
    private final AgentInformationCallback callback;

    /**
     * Both arguments are required; a null fails at construction rather than when a reply arrives.
     */
    public AgentControlAgentPropertiesListener(String endpointId, AgentInformationCallback callback) {
        if (endpointId == null) {
            throw new NullPointerException("Endpoint Id must be non-null!");
        }
        if (callback == null) {
            throw new NullPointerException("AgentInformationCallback must be non-null!");
        }
        this.endpointId = endpointId;
        this.callback = callback;
    }

    /**
     * Failure is only logged, and the callback never receives properties information, as in the
     * version listener.
     */
    public void handleFailure(StatusCode statusCode) {
        log.error("Error retrieving the properties from agent " 
                + endpointId + ". Agent will not be marked online.");
    }

    public void handleSuccess(Map<String, String> properties, Map<String, String> systemProperties, Map<String, String> environment) {
        log.debug("Received agent properties response from " + endpointId);
        // The three maps go to the callback as received, with no copy or null check here.
        callback.setPropertiesInformation(properties, systemProperties, environment);
    }
    

}
