/*
 * Holds cleanup settings for one source config. buildStep takes the cleanup command from that
 * source's plugin and builds a property sheet from the source config. It wraps both, together with
 * the source's work dir script, in a WorkDirSettingPluginCommandStepConfig. It returns a
 * CleanupSourcePluginStep that pairs this child config with a fresh cleanup config for the same
 * source.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.plugin.WorkDirSettingPluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.CleanupStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.source.CleanupSourcePluginStep;

public class CleanupSourcePluginStepConfig 
    extends SourcePluginStepConfig 
    implements CleanupStepConfig {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    public CleanupSourcePluginStepConfig(SourceConfig sourceConfig) {
        super(sourceConfig);
    }
    
    /** 
     * @see com.torrotix.ubuild.domain.step.StepConfig#getName()
     */
    public String getName() {
        // Falls back to "Cleanup" when the inherited name is unset.
        String result = super.getName();
        if (result == null) {
            result = "Cleanup";
        }
        return result;
    }
    
	/**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        SourceConfig sourceConfig = getSourceConfig();
        SourcePlugin plugin = sourceConfig.getPlugin();

        PluginCommand cleanupCommand = plugin.getCleanupCommand();        
        // The property sheet is built from the source config by the inherited helper and fed to
        // the plugin command.
        PropSheet propSheet = createPropSheetForSourceConfig(sourceConfig);
        
        WorkDirSettingPluginCommandStepConfig childStepConfig = 
            new WorkDirSettingPluginCommandStepConfig(cleanupCommand, propSheet, 
                    sourceConfig.getWorkDirScript());
        
        CleanupSourcePluginStepConfig cleanupConfig = 
            new CleanupSourcePluginStepConfig(sourceConfig);
        
        // The child config exists only for this step, so it is detached from the current unit of
        // work before the step is built.
        childStepConfig.separateFromCurrentUnitOfWork();

        CleanupSourcePluginStep step = 
            new CleanupSourcePluginStep(childStepConfig, cleanupConfig);
        
        // Copies this config's common step attributes onto the new step.
        copyCommonStepAttributes(step);
        
        return step;
    }

	/**
	 * @see com.torrotix.ubuild.domain.step.StepConfig#duplicate()
	 */
	@Override
	public StepConfig duplicate() {
		return null;
	}
}
