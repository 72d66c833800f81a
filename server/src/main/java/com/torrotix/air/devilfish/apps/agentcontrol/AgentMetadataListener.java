package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface for clients of the AgentControlClient to receive responses from a metadata query.
 */
public interface AgentMetadataListener extends Serializable {
    /**
     * Called when a metadata request succeeds.
     * 
     * @param version
     * @param workdir
     * @param agentName
     * @param agentLocation
     * @param properties
     * @param errors
     */
    void handleSuccess(String version, String workdir,
                              String agentName, String agentLocation,
                              Map<String,String> properties,
                              Map<String,String> errors);
    /**
     * Called when a metadata request fails.
     * 
     * @param agentUrl
     * @param statusCode
     */
    void handleFailure(String agentUrl, StatusCode statusCode);

}
