package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;
import java.util.Map;

/**
 * Receives the answer of an agent to a properties request: its own properties, its JVM system
 * properties and its environment variables, each by name.
 */
public interface AgentPropertiesListener extends Serializable {
    void handleSuccess(Map<String, String> properties, Map<String, String> systemProperties,
            Map<String, String> environment);
    void handleFailure(StatusCode statusCode);
}
