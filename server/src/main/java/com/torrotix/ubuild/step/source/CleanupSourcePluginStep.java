/*
 * Runs the source-cleanup plugin command. Before delegating to PluginCommandStep, it places this
 * step's source config on the current LookupContext.
 */
package com.torrotix.ubuild.step.source;

import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginStepConfig;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import org.apache.log4j.Logger;

public class CleanupSourcePluginStep extends PluginCommandStep {

    private static Logger log = Logger.getLogger(CleanupSourcePluginStep.class);

    private static final long serialVersionUID = 1L;

    private final CleanupSourcePluginStepConfig cleanupStepConfig;

    public CleanupSourcePluginStep(
            PluginCommandStepConfig pluginCommandStepConfig,
            CleanupSourcePluginStepConfig cleanupStepConfig) {
        super(pluginCommandStepConfig);

        this.cleanupStepConfig = cleanupStepConfig;
    }

    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        SourceConfig sourceConfig = cleanupStepConfig.getSourceConfig();
        // Set before super.execute so that the source config is already on the lookup context when
        // the parent step runs.
        LookupContext.getCurrent().setSourceConfig(sourceConfig);
        super.execute(callback);
    }
}
