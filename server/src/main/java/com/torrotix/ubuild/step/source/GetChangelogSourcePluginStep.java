/*
 * Prepares and runs the get-changelog plugin command for the current build life. It finishes with
 * SUCCESS without running the command when the build life is archived or when no start build life
 * or start date is known. Otherwise it sets the source config on the LookupContext and writes
 * startBuildlifeId, startDate, endDate and changesUrl into the step's prop sheet. It then hands
 * off to PluginCommandStep.
 */
package com.torrotix.ubuild.step.source;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginStepConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import java.util.Date;

import org.apache.log4j.Logger;

public class GetChangelogSourcePluginStep extends PluginCommandStep {
    
    private static Logger log = Logger.getLogger(GetChangelogSourcePluginStep.class);
    
    private static final long serialVersionUID = 1L;
    
    private final GetChangelogSourcePluginStepConfig getChangelogStepConfig;
    
    public GetChangelogSourcePluginStep(
            PluginCommandStepConfig pluginCommandStepConfig, 
            GetChangelogSourcePluginStepConfig getChangelogStepConfig) {
        super(pluginCommandStepConfig);
        
        this.getChangelogStepConfig = getChangelogStepConfig;
    }
    
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        // don't run getChangelog step during unarchiving
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // An archived build life means the step is unarchiving. The callback gets SUCCESS directly
        // and the command never runs.
        if (buildLife.isArchived()) {
            log.info("Get Source Changes step skipped during unarchiving");
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        else {
            SourceConfig sourceConfig = getChangelogStepConfig.getSourceConfig();
            LookupContext.getCurrent().setSourceConfig(sourceConfig);
            PropSheet propSheet = this.getStepConfig().getPropSheet();
            
            BuildLife startBuildLife = getChangelogStepConfig.getStartBuildLife();
            Date startDate = null;
            // A configured start build life takes priority. Its id is always passed, and its
            // workspace date is passed as epoch milliseconds when present.
            if (startBuildLife != null) {
                startDate = startBuildLife.getActualWorkspaceDate();
                log.info("Getting changes since " + startDate);
                propSheet.setPropValue("startBuildlifeId", String.valueOf(startBuildLife.getId()));
                // Also supply the workspace date of the start build life
                if (startDate != null) {
                    propSheet.setPropValue("startDate", String.valueOf(startDate.getTime()));
                }
            }
            
            // Falls back to the configured start date when there is no start build life or it has
            // no workspace date.
            if (startDate == null) {
                startDate = getChangelogStepConfig.getStartDate();
                if (startDate != null) {
                    log.info("Getting changes since " + startDate);
                    propSheet.setPropValue("startDate", String.valueOf(startDate.getTime()));
                }
            }
                
            // An end date is only passed when a start date was found.
            if (startDate != null) {
                Date endDate = getChangelogStepConfig.getEndDate();
                if (endDate != null) {
                    log.info("Getting changes up to " + endDate);
                    propSheet.setPropValue("endDate", String.valueOf(endDate.getTime()));
                }
            }
            // changesUrl is written even on the path below that skips the command.
            String changesUrl = UrlHelper.getSourceChangesUploadUrl(buildLife);
            propSheet.setPropValue("changesUrl", changesUrl);
            
            // if no previous build or start date specified, log that and don't run step
            if ((startDate == null) && (startBuildLife == null)) {
                Workflow workflow = WorkflowLookup.getCurrent();
                log.info("No prior build of " + workflow.getNameWithProject() + " "
                        + "found. Get change log step skipped.");
                callback.executionComplete(JobStatusEnum.SUCCESS);
            }
            else {
                super.execute(callback);
            }
        }
    }
}
