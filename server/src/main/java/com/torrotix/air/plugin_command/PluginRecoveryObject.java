package com.torrotix.air.plugin_command;

import java.io.Serializable;
import java.util.Properties;

/**
 * What an agent keeps on disk about a finished plug-in step, so that its outcome can still be
 * reported after the agent restarts: the step's dialogue id and its output properties.
 */
public class PluginRecoveryObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dialogueId;
    private final Properties properties;

    public PluginRecoveryObject(String dialogueId, Properties properties) {
        this.dialogueId = dialogueId;
        this.properties = properties;
    }

    public String getDialogueId() {
        return dialogueId;
    }

    public Properties getProperties() {
        return properties;
    }
}
