/*
 * Describes a built-in step type for the step chooser: the StepConfig class it creates, the folder
 * path it is listed under, and its display name and description, all fixed at construction.
 */
package com.torrotix.ubuild.web.admin.step;

import com.torrotix.ubuild.domain.step.StepConfig;

public class BuiltInStepSelection
        implements StepSelection {

    public static final String ID_PREFIX = "builtInStep:";
    
    private final Class<? extends StepConfig> stepConfigClass;
    private final String path;
    private final String name;
    private final String description;
    
    BuiltInStepSelection(Class<? extends StepConfig> stepConfigClass, String path, String name, String description) {
        this.stepConfigClass = stepConfigClass;
        this.path = path;
        this.name = name;
        this.description = description;
    }
    
    /**
     * Example: the populate-workspace type gives
     * builtInStep:com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginMetaStepConfig.
     */
    public String getId() {
        return ID_PREFIX + stepConfigClass.getName();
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
