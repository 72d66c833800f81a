package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the agent's answer to a metadata request into a call on an AgentPropertiesListener. The
 * agent sends one map (see PropertiesCollectorImpl): JVM properties under "sys.", its own
 * properties "Hostname", "ip" and "if-*", and its environment variables under their names; this
 * splits it into the three maps. The listener is held in memory only: a dialogue read back from
 * its store has none and its answer is dropped.
 */
class AgentPropertiesSaDialogueEventListener implements SaDialogueEventListener {

    private static final long serialVersionUID = 1L;

    private static final String SYSTEM_PREFIX = "sys.";

    private final transient AgentPropertiesListener listener;

    AgentPropertiesSaDialogueEventListener(AgentPropertiesListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("AgentPropertiesListener is required");
        }
        this.listener = listener;
    }

    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        if (listener != null) {
            if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                @SuppressWarnings("unchecked")
                Map<String, String> collected =
                    (Map<String, String>) msg.getProperty(AgentControlConstants.PROP_PROPERTIES);
                Map<String, String> properties = new HashMap<String, String>();
                Map<String, String> systemProperties = new HashMap<String, String>();
                Map<String, String> environment = new HashMap<String, String>();
                if (collected != null) {
                    for (Map.Entry<String, String> entry : collected.entrySet()) {
                        String name = entry.getKey();
                        if (name.startsWith(SYSTEM_PREFIX)) {
                            systemProperties.put(name.substring(SYSTEM_PREFIX.length()), entry.getValue());
                        }
                        else if (name.equals("Hostname") || name.equals("ip") || name.startsWith("if-")) {
                            properties.put(name, entry.getValue());
                        }
                        else {
                            environment.put(name, entry.getValue());
                        }
                    }
                }
                listener.handleSuccess(properties, systemProperties, environment);
            }
            else {
                listener.handleFailure(msg.getStatusCode());
            }
        }
        return true;
    }
}
