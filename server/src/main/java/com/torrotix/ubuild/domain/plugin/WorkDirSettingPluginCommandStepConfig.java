/*
 * A plugin command step config that also carries a work dir script and hands that script on to
 * each step it builds and each copy it makes. buildStep creates a WorkDirSettingPluginCommandStep
 * from this config and the script, then copies the common step attributes onto it. duplicate
 * builds a new config over the same command, prop sheet and script, then copies the common
 * attributes across.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.plugin.WorkDirSettingPluginCommandStep;

public class WorkDirSettingPluginCommandStepConfig extends GeneratedPluginCommandStepConfig {
    private static final long serialVersionUID = 1L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final WorkDirScript workDirScript;
    
    public WorkDirSettingPluginCommandStepConfig(PluginCommand pluginCommand, PropSheet propSheet, 
                                                 WorkDirScript workDirScript) {
        super(pluginCommand, propSheet);
        
        this.workDirScript = workDirScript;
    }
    
    @Override
    public Step buildStep() {
        WorkDirSettingPluginCommandStep step = new WorkDirSettingPluginCommandStep(this, workDirScript);
        
        // Without this the new step would lack the attributes shared by all step configs, since
        // the constructor receives only the config and the script.
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    /**
     * Duplicate the step config, keeping the same work dir script.
     */
    @Override
    public PluginCommandStepConfig duplicate() {
        // The copy shares this same script object; only the config around it is new.
        WorkDirSettingPluginCommandStepConfig dupe =
                new WorkDirSettingPluginCommandStepConfig(getPluginCommand(), getPropSheet(), workDirScript);
        
        duplicateCommonAttributes(dupe);
        
        return dupe;
    }
}
