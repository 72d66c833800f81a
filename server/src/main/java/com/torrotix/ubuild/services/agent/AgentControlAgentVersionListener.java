/*
 * Receives the reply to the version request that AgentControl.updateAgentInformation sends, and
 * passes the agent's name, version and work directory to the AgentInformationCallback it shares
 * with the properties listener.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentVersionListener;
import com.torrotix.air.devilfish.common.StatusCode;

import org.apache.log4j.Logger;

class AgentControlAgentVersionListener
implements AgentVersionListener {
    
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AgentControlAgentVersionListener.class);
    
    /**
     * Used only to name the agent in log messages.
     */
    private final String endpointId;
    /**
     * Shared with the properties listener created in the same updateAgentInformation call.
     */
    private final AgentInformationCallback callback;

    /**
     * Null arguments are rejected at construction.
     */
    public AgentControlAgentVersionListener(String endpointId, AgentInformationCallback callback) {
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
     * Failure is only logged, and the callback never receives version information, as in the
     * properties listener.
     */
    public void handleFailure(StatusCode statusCode) {
        log.error("Error retrieving the version from agent " 
                + endpointId + ". Agent will not be marked online.");
    }

    /**
     * Success is logged at trace level, below the properties listener's debug message, and then
     * the three values are forwarded unchanged.
     */
    public void handleSuccess(String name, String version, String workDir) {
        log.trace("Received agent version response from " + endpointId);
        callback.setVersionInformation(name, version, workDir);
    }
}
