/*
 * Receives the final outcome of a plugin command as its output properties: one method for
 * completion and one for failure.
 */
package com.torrotix.ubuild.services.plugin;

import java.util.Properties;

public interface PluginCommandExecutionCallback {
    void pluginCommandCompleted(Properties outputPropertiesIn);

    void pluginCommandFailed(Properties outputPropertiesIn);
    
}
