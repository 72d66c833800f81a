package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Step that runs a plugin command. The command and its prop sheet are held by UUID and resolved
 * through their factories on each access.
 */
public class PluginCommandStepConfig extends StepConfig
implements Serializable {
    private static final long serialVersionUID = 1L;
    
    
    /*
     * The ID of the PluginCommand object
     */
    protected UUID pluginCommandId;
    
    /*
     * The property sheet of this command.  Check the PluginCommand
     * for the property definition sheet.
     */
    protected UUID propSheetId;
    
    /*
     * Run the plugin program in this dir instead of the
     * root of the workspace.
     */
    protected String workDirOffset;
    
    /*
     * A Map of key/value pairs that will be put in the
     * environment variables of the running process.
     */
    protected Map<String, String> environmentMap = new HashMap<String, String>();

    
    /**
     * Constructor
     */
    public PluginCommandStepConfig() {
        // Leaves both ids null. getPluginCommand and getPropSheet depend on them being assigned
        // afterward.
        super((Map <String, String>) null);
    }
    
    
    /**
     * Constructor
     * @param cmd The PluginCommand whose properties get copied.
     * @param properties The Map of properties to use for this step.
     */
    public PluginCommandStepConfig(PluginCommand cmd, Map<String, String> properties) {
        super((Map<String, String>) null);
        
        if (cmd == null) { 
            throw new IllegalArgumentException("PluginCommand can not be null");
        }
        
        this.pluginCommandId = cmd.getId();

        // Set the name to the name of the plugin command
        super.setName(cmd.getName());
        
        // create the prop sheet
        PropSheetFactory propSheetFactory = PropSheetFactoryRegistry.getFactory();

        // The name was set through super.setName above because this class's setName would rename a
        // prop sheet that does not exist yet. Only the new sheet's id is kept, and the sheet is
        // fetched back from the factory.
        PropSheet propSheet = propSheetFactory.createPropSheet(null, cmd.getPropSheetDef(), properties);
        propSheet.setName(cmd.getName());

        this.propSheetId = propSheet.getId();
    }
    
    
    /**
     * For generated step configs
     */
    protected PluginCommandStepConfig(boolean store) {
        super(store);
    }
    
    
    /**
     * Get the PluginCommand this instance wraps.
     * 
     * @return The PluginCommand of this instance.
     */
    public PluginCommand getPluginCommand() {
        // Resolved from PluginFactory on every call, not cached.
        return PluginFactory.getInstance().getCommandForId(pluginCommandId);
    }
    
    
    /**
     * Set the work dir offset 
     * 
     * @param offset An offset to run the command in
     */
    public void setWorkDirOffset(String offset) {
        // Marks dirty even when the offset is unchanged.
        setDirty();

        this.workDirOffset = offset;
    }
    
    
    /**
     * get the work dir offset
     */
    public String getWorkDirOffset() {
        return workDirOffset;
    }
    
    
    /**
     * @see
     *      com.torrotix.ubuild.domain.step.StepConfig
     *      .setName(java.lang.String)
     */
    public void setName(String name) {
        // Keeps the prop sheet name in step with the step name, touching the sheet only when the
        // name actually changes.
        if (!ObjectUtil.isEqual(getName(), name)) {
            getPropSheet().setName(name);
        }

        super.setName(name);
    }

    
    /**
     * @return The PropSheet managed by the factory
     */
    public PropSheet getPropSheet() {
        PropSheetFactory propSheetFactory = PropSheetFactoryRegistry.getFactory();
        return propSheetFactory.getPropSheetForId(propSheetId);
    }

    
    /**
     * @return The ID of the property sheet.
     */
    public UUID getPropSheetId() {
        return propSheetId;
    }

    
    /**
     * Set an environment variable's value
     * 
     * @param name The name of the environment variable
     * @param value The value of the environment variable
     */
    public void setEnvironmentVariable(String name, String value) {
        environmentMap.put(name,  value);
        setDirty();
    }
    
    
    /**
     * Remove an environment variable if found
     * 
     * @param name The name of the environment variable to remove
     */
    public void removeEnvironmentVariable(String name) {
        // remove also returns null for a key mapped to null, so removing such an entry does not
        // mark the config dirty.
        if (environmentMap.remove(name) != null) {
            setDirty();
        }
    }
    
    
    /**
     * Set all the environment variables
     * 
     * @param environmentMap The environment map to overwrite env vars with
     */
    public void setEnvironmentVariables(Map<String, String> environmentMap) {
        // Clears first. A null map then fails in putAll after the old entries are already gone.
        this.environmentMap.clear();
        
        addEnvironmentVariables(environmentMap);
    }
    
    
    /**
     * Add all of the variables in environmentMap to the existing list of env vars
     * 
     * @param environmentMap The env vars add to the existing list
     */
    public void addEnvironmentVariables(Map<String, String> environmentMap) {
        setDirty();
        this.environmentMap.putAll(environmentMap);
    }
    
    
    /**
     * Returns all the environment variables.
     * 
     * @returns The Map of environment variables
     */
    public Map<String, String> getEnvironmentVariables() {
        // Returns a copy, so callers' edits never reach this config.
        return new HashMap<String, String>(this.environmentMap);
    }
    
    
    /**
     * Returns a string of the form
     * <code>name=value&#92;n</code>
     * @return String
     */
    public String getEnvironmentVariablesString() {
        // Entry order follows HashMap and is unspecified. For example, {A=1, B=2} gives
        // "A=1\nB=2\n" or "B=2\nA=1\n", and a null value prints as "null".
        StringBuffer sb = new StringBuffer("");
        for (Map.Entry<String, String> envEntry : environmentMap.entrySet()) {
           sb.append(envEntry.getKey())
                .append("=")
                .append(envEntry.getValue())
                .append("\n");
        }
        
        return sb.toString();
    }


    public Step buildStep() {
        PluginCommandStep step = new PluginCommandStep(this);
        
        copyCommonStepAttributes(step);
        
        return step;
    }


    @Override
    public PluginCommandStepConfig duplicate() {
        // Builds a fresh prop sheet from the current values, so the copy gets its own propSheetId
        // rather than sharing this one.
        PluginCommandStepConfig dupe = 
            new PluginCommandStepConfig(getPluginCommand(), getPropSheet().getPropMap());

        duplicateCommonAttributes(dupe);
       
        return dupe;
    }
    
    
    protected void duplicateCommonAttributes(PluginCommandStepConfig stepConfig) {
        super.duplicateCommonAttributes(stepConfig);
        
        stepConfig.setWorkDirOffset(getWorkDirOffset());
        // Goes through addEnvironmentVariables, which marks the copy dirty.
        stepConfig.addEnvironmentVariables(getEnvironmentVariables());
    }


    public Map<String, String> validate() {
        PropSheetDefValidator propValidator = new PropSheetDefValidator();
        Map<String, String> errors = propValidator.validate(getPropSheet());

        return errors;
    }
    

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();        
        return helper.getArray();
    }


    @Override
    public void delete() throws UnableToDeleteException {
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        // The prop sheet is deleted before the step. If super.delete throws, the sheet is already
        // gone.
        factory.deletePropSheet(getPropSheet());
        
        super.delete();
    }
    

}
