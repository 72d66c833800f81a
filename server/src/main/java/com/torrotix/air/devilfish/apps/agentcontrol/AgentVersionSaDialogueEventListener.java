package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

/**
 * Turns the agent's answer to a metadata request into a call on an AgentVersionListener. The
 * listener is held in memory only: a dialogue read back from its store has none and its answer is
 * dropped.
 */
class AgentVersionSaDialogueEventListener implements SaDialogueEventListener {

    private static final long serialVersionUID = 1L;

    private final transient AgentVersionListener listener;

    AgentVersionSaDialogueEventListener(AgentVersionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("AgentVersionListener is required");
        }
        this.listener = listener;
    }

    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        if (listener != null) {
            if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                listener.handleSuccess((String) msg.getProperty(AgentControlConstants.PROP_NAME),
                    (String) msg.getProperty(AgentControlConstants.PROP_VERSION),
                    (String) msg.getProperty(AgentControlConstants.PROP_WORKDIR));
            }
            else {
                listener.handleFailure(msg.getStatusCode());
            }
        }
        return true;
    }
}
