/*
 * Wraps a Plugin and decides whether it may be deleted by looking for anything that still uses it.
 * getCanBeDeleted first checks for step configs that use the plugin. For a source plugin it then
 * checks source config templates and repositories. Last, it checks whether any property sheet
 * definition in the plugin's group has sheets. Each check runs only while nothing has been found,
 * so the first use found stops further lookups, and a caught lookup failure makes the answer
 * false.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.step.StepConfigFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wrapper around the base Plugin class.
 */
public class PluginWrapper {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(PluginWrapper.class);
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The wrapped Plugin.
     */
    private Plugin plugin;
    
    /**
     * CTOR
     * @param plugin The plugin to wrap.
     */
    public PluginWrapper(Plugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * @return The wrapped plugin.
     */
    public Plugin getPlugin() {
        return this.plugin;
    }

    /**
     * Finds out if the plugin can be deleted or not.
     * @return true if the plugin can be deleted.
     */
    public boolean getCanBeDeleted() {
        // Starts true and is only ever set to false; each check below is guarded by it.
        boolean canBeDeleted = true;
        try {
            try{
                // The array is copied into a list only to test emptiness and log its size; a
                // non-empty result is enough to block deletion.
                PluginCommandStepConfig[] stepArray = StepConfigFactory.getInstance().restoreAllForPlugin(this.plugin);
                List<PluginCommandStepConfig> stepList = new ArrayList<PluginCommandStepConfig>();
                for (PluginCommandStepConfig step : stepArray) {
                    stepList.add(step);
                }
                
                if (canBeDeleted && !stepList.isEmpty()) {
                    log.trace("There are "+stepList.size()+" steps using Plugin:"+plugin.getName());
                    canBeDeleted = false;
                }
                
                // Only a SourcePlugin is checked for source config templates and repositories;
                // other plugins go straight to the prop sheet check.
                if (canBeDeleted && plugin instanceof SourcePlugin) {
                    SourcePlugin sourcePlugin = (SourcePlugin) plugin;
                    
                    SourceConfigTemplate[] sourceConfigs =
                        SourceConfigTemplateFactory.getInstance().restoreAllForPlugin(sourcePlugin);
                    
                    if (sourceConfigs.length != 0) {
                        canBeDeleted = false;
                    }
                    
                    // Repositories are looked up only when no template was found, which saves a
                    // lookup once the answer is already false.
                    if (canBeDeleted) {
                        Repository[] repositories = RepositoryFactory.getInstance().restoreAllForPlugin(sourcePlugin);
                        
                        if (repositories.length != 0) {
                            canBeDeleted = false;
                        }
                    }
                }
                 
                if (canBeDeleted) {
                    // A prop sheet made from any of the plugin's definitions blocks deletion; the
                    // loop breaks at the first non-empty set.
                    for (PropSheetDef propSheetDef :
                        plugin.getPropSheetGroup().getPropSheetDefSet()) {
                        Set<PropSheet> propSheetList = propSheetDef.getPropSheetList();
                        if (!propSheetList.isEmpty()) {
                            canBeDeleted = false;
                            break;
                        }
                    }
                }
            } catch (PersistenceException e) {
                // A failed persistence lookup is answered with false rather than treating the
                // plugin as unused.
                canBeDeleted = false;
                log.error("Error retrieving plugin information about step,SourceConfigTemplate,Repository.", e);
            } catch (RuntimeException e) {
                // Any other lookup failure is also reported as not deletable.
                canBeDeleted = false;
                log.error("Error retrieving plugin information about step,SourceConfigTemplate,Repository.", e);
            }
        }
        finally {
            // Returning from finally discards any exception not caught above
            // and returns the current flag.
            return canBeDeleted;
        }
    }
}
