/*
 * Builds the label shown for a step. Built-in step types take the translated name from their
 * registered TypeDescriptor. Plugin commands are shown as the translated plugin name and command
 * name joined by " - ". The StepConfig overload chooses between the two by the config's runtime
 * type.
 */
package com.torrotix.ubuild.web.admin.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.web.util.StepConfigSnippetRegistry;
import com.torrotix.ubuild.web.util.TypeDescriptor;

public class StepDisplayName {

    public String getDisplayName(Class<? extends StepConfig> stepConfigClass) {
        TypeDescriptor descriptor = StepConfigSnippetRegistry.getTypeDescriptor(stepConfigClass);
        return TranslateMessage.translate(descriptor.getName());
    }

    public String getDisplayName(StepConfig stepConfig) {
        if (stepConfig instanceof PluginCommandStepConfig) {
            PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig)stepConfig;
            PluginCommand pluginCommand = pluginStepConfig.getPluginCommand();
            Plugin plugin = pluginCommand.getPlugin();
            // Example: plugin P and command C give "P - C", each part translated separately; this
            // matches the PluginCommand overload below.
            return TranslateMessage.translate(plugin.getName())
                    + " - "
                    + TranslateMessage.translate(pluginCommand.getName());
        }
        else {
            // Any other config is resolved by its exact runtime class through the class overload.
            return getDisplayName(stepConfig.getClass());
        }
    }

    public String getDisplayName(PluginCommand command) {
        return TranslateMessage.translate(command.getPlugin().getName())
                + " - "
                + TranslateMessage.translate(command.getName());
    }
}
