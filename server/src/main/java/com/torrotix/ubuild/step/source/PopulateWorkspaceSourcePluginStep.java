/*
 * Populates the workspace through the plugin command. Before delegating, it sets this step's
 * source config on the LookupContext, resolves the configured workspace-date script, and stores
 * the result as the "date" property.
 */
package com.torrotix.ubuild.step.source;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginStepConfig;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import java.util.Date;

import org.apache.log4j.Logger;

public class PopulateWorkspaceSourcePluginStep extends PluginCommandStep {
    
    private static Logger log = Logger.getLogger(PopulateWorkspaceSourcePluginStep.class);
    
    private static final long serialVersionUID = 1L;
    
    private final PopulateWorkspaceSourcePluginStepConfig populateWorkspaceStepConfig;
    
    public PopulateWorkspaceSourcePluginStep(
            PluginCommandStepConfig pluginCommandStepConfig, 
            PopulateWorkspaceSourcePluginStepConfig quietPeriodStepConfig) {
        super(pluginCommandStepConfig);
        
        this.populateWorkspaceStepConfig = quietPeriodStepConfig;
    }
    
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        setWorkspaceDateProp();
        super.execute(callback);
    }
    
    /**
     * Protected so that subclasses can prepare the date property without running the whole
     * execute.
     */
    protected void setWorkspaceDateProp() {
        SourceConfig sourceConfig = populateWorkspaceStepConfig.getSourceConfig();
        LookupContext.getCurrent().setSourceConfig(sourceConfig);
        
        String dateScript = populateWorkspaceStepConfig.getWorkspaceDateScript();
        String workspaceDateStr = ParameterResolver.resolve(dateScript);
        // The parsed Date is used only in the log message below.
        Date workspaceDate = WorkspaceDate.parseWorkspaceDate(workspaceDateStr);
        
        if (log.isInfoEnabled()) {
            log.info("Populating workspace with source from " 
                    + workspaceDate);
        }
        
        PropSheet propSheet = this.getStepConfig().getPropSheet();
        // The prop sheet gets the resolved script text as it is, not a reformatted value of the
        // parsed Date.
        propSheet.setPropValue("date", workspaceDateStr);
    }
}
