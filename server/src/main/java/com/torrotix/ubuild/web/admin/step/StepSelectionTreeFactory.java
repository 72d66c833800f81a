/*
 * Builds the step chooser tree shown when adding a step. Commands of automation plugins are added
 * under each plugin's tag, then four fixed source steps go under Source. Every type registered in
 * the build and misc groups of StepConfigSnippetRegistry goes under Build and Miscellaneous
 * respectively. Each call creates a new tree, and the tree sorts folders and names itself, so
 * insertion order does not decide display order.
 */
package com.torrotix.ubuild.web.admin.step;

import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginMetaStepConfig;
import com.torrotix.ubuild.web.util.StepConfigSnippetRegistry;
import com.torrotix.ubuild.web.util.TypeDescriptor;

import java.util.List;

public class StepSelectionTreeFactory {

    public StepSelectionTree createTree() {
        StepSelectionTree tree = new StepSelectionTree();
        addPluginStepSelections(tree);


        // The four source steps are hard-coded with English names and descriptions, and each is
        // added under its own getPathName, which is Source for all four.
        StepSelection populateWorkspace = new BuiltInStepSelection(PopulateWorkspaceSourcePluginMetaStepConfig.class, "Source", "Populate Workspace", "Get the source from the SCM system.");
        StepSelection changelog = new BuiltInStepSelection(GetChangelogSourcePluginMetaStepConfig.class, "Source", "Get Source Changes", "Get source changes since a previous build.");
        StepSelection label = new BuiltInStepSelection(LabelSourcePluginMetaStepConfig.class, "Source", "Label Source", "Label or tag the source.");
        StepSelection cleanup = new BuiltInStepSelection(CleanupSourcePluginMetaStepConfig.class, "Source", "Clean Workspace", "Clean the workspace.");
        tree.add(populateWorkspace.getPathName(), populateWorkspace);
        tree.add(changelog.getPathName(), changelog);
        tree.add(label.getPathName(), label);
        tree.add(cleanup.getPathName(), cleanup);

        for (TypeDescriptor typeDescriptor : StepConfigSnippetRegistry.getTypeDescriptorSetForGroup("build")) {
            // Registry entries take their descriptor's name and description; the path argument and
            // the add call both use Build.
            StepSelection stepSelection = new BuiltInStepSelection(typeDescriptor.getType(), "Build", typeDescriptor.getName(), typeDescriptor.getDescription());
            tree.add("Build", stepSelection);
        }

        for (TypeDescriptor typeDescriptor : StepConfigSnippetRegistry.getTypeDescriptorSetForGroup("misc")) {
            StepSelection stepSelection = new BuiltInStepSelection(typeDescriptor.getType(), "Miscellaneous", typeDescriptor.getName(), typeDescriptor.getDescription());
            tree.add("Miscellaneous", stepSelection);
        }
        return tree;
    }

    private void addPluginStepSelections(StepSelectionTree tree) {
        // Only plugins returned by getLatestPlugins that are AutomationPlugin instances contribute
        // commands.
        List<Plugin> plugins = PluginFactory.getInstance().getLatestPlugins();
        for (Plugin plugin : plugins) {
            if (plugin instanceof AutomationPlugin) {
                for (PluginCommand pluginCommand : plugin.getCommands()) {
                    // A plugin without a tag has no folder to go in, so all of its commands are
                    // skipped.
                    if (plugin.getTag() == null) {
                        continue;
                    }
                    StepSelection stepSelection = new PluginCommandStepSelection(plugin, pluginCommand);
                    tree.add(plugin.getTag(), stepSelection);
                }
            }
        }

    }

}
