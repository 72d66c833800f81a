/*
 * Describes a generated build step that fills a workspace from one source configuration through
 * its source plugin's populate command. The setters record a date script and a flag for releasing
 * prior locks, and mark the object dirty so the change is persisted. buildStep reads the source
 * configuration and its plugin, wraps the populate command in a work-dir-setting command config,
 * and passes the repository id to it as an environment variable. The result is a
 * PopulateWorkspaceSourcePluginStep tied back to this config.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.ubuild.domain.plugin.WorkDirSettingPluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.source.PopulateWorkspaceSourcePluginStep;

import java.util.HashMap;
import java.util.Map;

public class PopulateWorkspaceSourcePluginStepConfig extends SourcePluginStepConfig 
    implements PopulateWorkspaceStepConfig {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Default date script, stored under the XML element date-string; callers can replace it
     * through setWorkspaceDateScript.
     */
    @XMLBasicElement(name="date-string")
    protected String dateScript = "${bsh:WorkspaceDate.get()}";
    
    @XMLBasicElement(name="release-prior-locks")
    protected boolean releasePriorLocks = false;

    /**
     * Package-private, so only classes in this package can create one for a given source
     * configuration.
     */
    PopulateWorkspaceSourcePluginStepConfig(SourceConfig sourceConfig) {
        super(sourceConfig);
    }

    @Override
    public String getName() {
        String result = super.getName();
        // When the inherited name is unset, a fixed label is used, so getName never returns null
        // here.
        if (result == null) {
            result = "Populate Workspace";
        }

        return result;
    }

    @Override
    public void setWorkspaceDateScript(String dateScript) {
        // Marks the object dirty on every call, even when the new script equals the current one.
        setDirty();
        this.dateScript = dateScript;
    }

    @Override
    public String getWorkspaceDateScript() {
        return dateScript;
    }

    @Override
    public boolean isReleasingPriorLocks() {
        return releasePriorLocks;
    }

    @Override
    public void setReleasingPriorLocks(boolean releasePriorLocks) {
        // Marks dirty only on a real change, so setting the same value twice leaves the object
        // clean.
        if (releasePriorLocks != this.releasePriorLocks) {
            setDirty();
            this.releasePriorLocks = releasePriorLocks;
        }
    }

    @Override
    public Step buildStep() {
        SourceConfig sourceConfig = getSourceConfig();
        SourcePlugin sourcePlugin = sourceConfig.getPlugin();
        
        PluginCommand populateCommand = sourcePlugin.getPopulateCommand();
        // The prop sheet carries only the id of the source configuration's own prop sheet, under
        // the key "source".
        PropSheet propSheet = createPropSheetForSourceConfig(sourceConfig);
        
        WorkDirSettingPluginCommandStepConfig sourceSpecificStepConfig = 
            new WorkDirSettingPluginCommandStepConfig(populateCommand, propSheet, 
                    sourceConfig.getWorkDirScript());
        // The post-process script comes from this config, not from the source configuration.
        sourceSpecificStepConfig.setPostProcessScript(getPostProcessScript());
        
        Map<String, String> environmentVariables = new HashMap<String, String>();
        // Both checks run before REPOSITORY_ID is computed, so a missing repository or id stops
        // the build with a RuntimeException and no step is created.
        if (sourceConfig.getRepository() == null) {
            throw new RuntimeException("Repository expected for source plugin step.");
        }
        if (sourceConfig.getRepository().getId() == null) {
            throw new RuntimeException("Repository identifier expected for source plugin step.");
        }
        // String.valueOf turns the id into text, for example an id of 42 becomes "42" in the
        // step's environment.
        String repositoryId = String.valueOf(sourceConfig.getRepository().getId());
        environmentVariables.put("REPOSITORY_ID", repositoryId);
        sourceSpecificStepConfig.addEnvironmentVariables(environmentVariables);
        
        PopulateWorkspaceSourcePluginStep step = 
            new PopulateWorkspaceSourcePluginStep(sourceSpecificStepConfig, this);
        // Common attributes are copied onto the finished step, after it has been built from the
        // command config.
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public StepConfig duplicate() {
        return null;
    }
}
