/*
 * Describes a generated quiet-period step for one source configuration, holding a start and end
 * date. buildStep looks up the quiet-period command of the source's plugin, wraps it with a prop
 * sheet that points to the source's properties and with the source's work-dir script, and builds a
 * QuietPeriodSourcePluginStep. That step is linked back to this config, so it can read the dates.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.plugin.WorkDirSettingPluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.QuietPeriodStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.source.QuietPeriodSourcePluginStep;

public class QuietPeriodSourcePluginStepConfig extends SourcePluginStepConfig 
    implements QuietPeriodStepConfig {
    
    private static final long serialVersionUID = 1L;
    
    private long startDate;
    private long endDate;

    /**
     * Public, unlike the populate-workspace config, so the meta step config can create these for
     * each source.
     */
    public QuietPeriodSourcePluginStepConfig(SourceConfig sourceConfig) {
        super(sourceConfig);
    }

    @Override
    public long getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public long getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public Step buildStep() {
        SourceConfig sourceConfig = getSourceConfig();
        SourcePlugin plugin = sourceConfig.getPlugin();
        PluginCommand quietPeriodCommand = plugin.getQuietPeriodCommand();
        PropSheet propSheet = createPropSheetForSourceConfig(sourceConfig);
        
        // Unlike the populate step, no post-process script or REPOSITORY_ID variable is set on the
        // wrapped command config.
        WorkDirSettingPluginCommandStepConfig childStepConfig = 
            new WorkDirSettingPluginCommandStepConfig(quietPeriodCommand, propSheet, 
                sourceConfig.getWorkDirScript());
        
        QuietPeriodSourcePluginStep step = 
            new QuietPeriodSourcePluginStep(childStepConfig, this);
        // Common attributes are copied only after the step has been built.
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public StepConfig duplicate() {
        return null;
    }

}
