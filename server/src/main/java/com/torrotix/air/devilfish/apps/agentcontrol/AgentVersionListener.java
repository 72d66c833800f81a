package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;

/**
 * Receives the answer of an agent to a version request.
 */
public interface AgentVersionListener extends Serializable {
    void handleSuccess(String name, String version, String workDir);
    void handleFailure(StatusCode statusCode);
}
