/*
 * Describes one plugin command for the step chooser. It copies the command's id, name and
 * description and the plugin's tag at construction; the tag serves as the folder path the command
 * is listed under.
 */
package com.torrotix.ubuild.web.admin.step;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;

import java.util.UUID;

public class PluginCommandStepSelection
        implements StepSelection {

    public static final String ID_PREFIX = "pluginCommandId:";
    
    private final UUID id;
    private final String path;
    private final String name;
    private final String description;
    
    PluginCommandStepSelection(Plugin plugin, PluginCommand pluginCommand) {
        this.id = pluginCommand.getId();
        this.path = plugin.getTag();
        this.name = pluginCommand.getName();
        this.description = pluginCommand.getDescription();
    }
    
    /**
     * The id is the prefix followed by the command's UUID in its standard text form.
     */
    public String getId() {
        return ID_PREFIX + id;
    }

    @Override
    public String getPathName() {
        return path;
    }

    @Override
    public String getSelectionName() {
        return name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
}
