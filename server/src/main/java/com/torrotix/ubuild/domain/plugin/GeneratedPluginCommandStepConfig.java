/*
 * Presents a plugin command as a step config built in memory. It holds its PropSheet directly
 * instead of looking one up by ID, and it turns the dirty, new and store calls into no-ops so it
 * is never persisted.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_sheet.PropSheet;

public class GeneratedPluginCommandStepConfig extends PluginCommandStepConfig {
    
    private static final long serialVersionUID = 1L;
    
    protected PropSheet propSheet;
    
    
    public GeneratedPluginCommandStepConfig(PluginCommand pluginCommand, PropSheet propSheet) {
        super(false);
        if (pluginCommand == null) {
            throw new IllegalArgumentException("PluginCommand can not be null");
        }
        
        this.pluginCommandId = pluginCommand.getId();
        // Assigned before setName because the inherited setName renames the sheet through
        // getPropSheet when the name changes.
        this.propSheet = propSheet;
        setName(pluginCommand.getName());
    }
    
    
    @Override
    public PropSheet getPropSheet() {
        return this.propSheet;
    }
    

    @Override
    public void setDirty() {
        return;
    }
    

    @Override
    public void setDirty(boolean dirty) {
        return;
    }
    

    @Override
    public void setNew() {
        return;
    }
    

    @Override
    public void setNew(boolean isNew) {
        return;
    }

    
    @Override
    public void store() {
        return;
    }
}
