package com.torrotix.air.agent.cmd;

import com.torrotix.air.plugin_command.PluginRecoveryObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Legacy recovery data available when resuming a command, reduced to the command id
 * and a map of output properties.
 */
public class LegacyRecoveryObject {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * The command id.
     */
    private UUID id;

    /**
     * The output properties.
     */
    private Map<String, String> outputProperties;

    /**
     * The recovery file.
     */
    private File recoveryFile;

    /**
     * Constructor.
     */
    public LegacyRecoveryObject(File recoveryFile, PluginRecoveryObject recoveryObject) {
        if (recoveryFile == null) {
            throw new NullPointerException("recoveryFile");
        }
        if (recoveryObject == null) {
            throw new NullPointerException("recoveryObject");
        }
        this.recoveryFile = recoveryFile;
        // UUID.fromString throws on a malformed id. The directory loader catches that and deletes
        // the file.
        this.id = UUID.fromString(recoveryObject.getDialogueId());

        // copy the properties
        this.outputProperties = new HashMap<String, String>();
        Properties properties = recoveryObject.getProperties();
        // A missing property set leaves the map empty rather than null.
        if (properties != null) {
            for (Map.Entry<Object,Object> e : properties.entrySet()) {
                // Keys and values are stored as their String.valueOf text, so entries that are not
                // Strings keep only their toString form.
                this.outputProperties.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * Returns the command id.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Returns the output properties.
     */
    public Map<String, String> getOutputProperties() {
        // This is the live internal map; changes a caller makes are seen by every other holder.
        return outputProperties;
    }

    /**
     * Called when the recovery data is no longer needed; deletes the recovery file.
     */
    public void recoveryComplete() {
        // The delete result is ignored, so a file that survives is offered again if a later scan
        // reads it.
        recoveryFile.delete();
    }

}
