package com.torrotix.air.devilfish.apps.agentcontrol;

import java.util.Collections;
import java.util.Map;

/**
 * Gathers the properties an agent reports to the server.
 */
public interface PropertiesCollector {

    Map<String, String> getProperties();

    /**
     * @return the properties that could not be gathered, with the reason; none by default
     */
    default Map<String, String> getErrors() {
        return Collections.emptyMap();
    }
}
