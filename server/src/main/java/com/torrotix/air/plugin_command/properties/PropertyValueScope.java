/*
 * Gives a resolver a private copy of a map of property values to read, with an environment that is
 * always empty.
 */
package com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin.runtime.PluginPropertyProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A fixed set of property values to resolve references against, with no environment.
 */
public class PropertyValueScope implements PluginPropertyProvider {
    private final Map<String, String> properties;

    public PropertyValueScope(Map<String, String> properties) {
        // A copy, so later changes to the caller's map are not seen; a null map throws.
        this.properties = new HashMap<String, String>(properties);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getCombinedEnvironment() {
        return Collections.emptyMap();
    }
}
