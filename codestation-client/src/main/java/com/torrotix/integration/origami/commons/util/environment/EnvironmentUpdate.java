package com.torrotix.integration.origami.commons.util.environment;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Map;

/**
 * Callback interface for updating an environment map.
 */
@BridgeMethodsAdded
public interface EnvironmentUpdate {
    
    /**
     * Updates an environment map in whatever fashion is desired.
     * @param envmap The map of name/value pairs within an environment.
     */
    void update(Map<String, String> envmap);
}
