/*
 * Turns one response message into a call on the AgentMetadataListener. On SUCCESS it reads the
 * agent's name, version, working directory, property map and error map from the message properties
 * and passes them to handleSuccess. Any other status goes to handleFailure. Both calls are keyed
 * by the sender URL's authority, and the method returns true either way.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;

import org.apache.log4j.Logger;

class AgentMetadataSaDialogueEventListener 
implements SaDialogueEventListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log 
        = Logger.getLogger(AgentMetadataSaDialogueEventListener.class);
    private final AgentMetadataListener listener;

    /**
     * Constructor.
     */
    AgentMetadataSaDialogueEventListener(AgentMetadataListener listener) {
        // A null listener is rejected here, so handleResponse can call it without checking.
        if (listener == null) {
            throw new IllegalArgumentException(
                    "AgentVersionListener is required");
        }
        this.listener = listener;
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaDialogueEventListener#handleResponse(com.torrotix.air.devilfish.common.SaIncomingMsg)
     */
    public boolean handleResponse(SaIncomingMsg msg) {
        // The endpoint id is only the authority part of the sender URL, for example host:port,
        // with no scheme or path.
        String endpointId = msg.getFromUrl().getAuthority();
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            String name = (String) msg.getProperty("prop_name");
            String version = (String) msg.getProperty("prop_version");
            String workDir = (String) msg.getProperty("prop_workdir");
            
            // The cast checks only that the value is a Map, not its element types. A null value
            // passes through unchanged, and a value of another type throws ClassCastException
            // here.
            @SuppressWarnings("unchecked")
            Map<String, String> properties = (Map<String, String>) msg
                .getProperty("prop_properties");
            
            @SuppressWarnings("unchecked")
            Map<String, String> errors = (Map<String, String>) msg
                .getProperty("prop_errors");
            
            listener.handleSuccess(endpointId, name, version, workDir, properties,
                    errors);
        }
        else {
            listener.handleFailure(endpointId, msg.getStatusCode());
        }
        // Returns true on both success and failure.
        return true;
    }
}
