/*
 * Applies a source label through the plugin command for the current build life. When the build
 * life is archived, it reports SUCCESS without running the command. Otherwise it sets the source
 * config on the LookupContext and resolves the label and message scripts. It writes those, plus
 * the workspace date, into the step's prop sheet before calling PluginCommandStep.
 */
package com.torrotix.ubuild.step.source;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginStepConfig;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import org.apache.log4j.Logger;

public class LabelSourcePluginStep extends PluginCommandStep {
    
    private static Logger log = Logger.getLogger(LabelSourcePluginStep.class);
    
    private static final long serialVersionUID = 1L;
    
    private final LabelSourcePluginStepConfig labelStepConfig;
    
    public LabelSourcePluginStep(
            PluginCommandStepConfig pluginCommandStepConfig, 
            LabelSourcePluginStepConfig quietPeriodStepConfig) {
        super(pluginCommandStepConfig);
        
        this.labelStepConfig = quietPeriodStepConfig;
    }
    
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        // don't run label step during unarchiving
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // Archived means unarchiving is under way, so labelling is skipped and the callback gets
        // SUCCESS.
        if (buildLife.isArchived()) {
            log.info("Label Source step skipped during unarchiving");
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        else {
            SourceConfig sourceConfig = labelStepConfig.getSourceConfig();
            // Set before the label and message scripts are resolved below.
            LookupContext.getCurrent().setSourceConfig(sourceConfig);
            PropSheet propSheet = this.getStepConfig().getPropSheet();
            // The workspace date is passed as epoch milliseconds in string form.
            String workspaceDate = String.valueOf(WorkspaceDate.getDate().getTime());
            String label = ParameterResolver.resolve(labelStepConfig.getLabelString());
            String message = ParameterResolver.resolve(labelStepConfig.getMessage());
            propSheet.setPropValue("date", workspaceDate);
            propSheet.setPropValue("label", label);
            propSheet.setPropValue("message", message);
            // The guard avoids building the log string when info logging is off.
            if (log.isInfoEnabled()) {
                log.info("Adding label '" + label + "' with comment '" 
                        + message + "'");
            }
            super.execute(callback);
        }
    }
}
