/*
 * Callback contract for a connectivity test outcome: the agent's returned text on success, or a
 * failure status code.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;

public interface AgentConnectivityListener extends Serializable {
    void handleSuccess(String results);
    void handleFailure(StatusCode code);
    void handleTimeOut(String results);
}
