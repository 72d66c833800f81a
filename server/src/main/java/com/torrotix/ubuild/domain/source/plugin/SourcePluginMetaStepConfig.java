package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.ubuild.domain.source.SourceConfig;

/**
 * SourcePluginMetaStepConfigs are StepConfigs that create a 
 * SourcePluginStepConfig for a given source config.
 */
public interface SourcePluginMetaStepConfig {
    /**
     * Returns a child step config bound to the given source config. It is called once for each
     * source.
     */
    SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig);
}
