/*
 * Turns an agent's reply on a connectivity-test dialogue into a call on an
 * AgentConnectivityListener. A SUCCESS status passes the PROP_LOG text to handleSuccess, and any
 * other status passes the code to handleFailure.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

public class AgentConnectivitySaDialogueEventListener implements SaDialogueEventListener {

    private static final long serialVersionUID = 1L;

    private final AgentConnectivityListener listener;

    /**
     * @param listener receives the result of the connectivity test
     */
    AgentConnectivitySaDialogueEventListener(AgentConnectivityListener listener) {
        super();
        // A null listener is rejected up front, so handleResponse can call it without checks.
        if (listener == null) {
            throw new IllegalArgumentException("AgentConnectivityListener is required");
        }
        this.listener = listener;
    }
    
    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            String message = (String) msg.getProperty(AgentControlConstants.PROP_LOG);
            listener.handleSuccess(message);
        } else {
            listener.handleFailure(msg.getStatusCode());
        }
        // AgentControlClient.handleMessage treats true as a request to delete a non-transient
        // dialogue, so every reply ends this dialogue.
        return true;
    }
}
