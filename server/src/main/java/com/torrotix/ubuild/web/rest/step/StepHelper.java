/*
 * Finds step selections and plugin commands for step paths. findStepSelection rebuilds the
 * selection tree on each call and compares each step's "pathName/selectionName" with the requested
 * path. getPluginCommand turns a plugin-command selection's id into a UUID and asks PluginFactory
 * for that command.
 */
package com.torrotix.ubuild.web.rest.step;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.ubuild.web.admin.step.PluginCommandStepSelection;
import com.torrotix.ubuild.web.admin.step.StepSelection;
import com.torrotix.ubuild.web.admin.step.StepSelectionTree;
import com.torrotix.ubuild.web.admin.step.StepSelectionTreeFactory;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

public class StepHelper {
	public static StepSelection findStepSelection(String stepPath) {
		StepSelection result = null;
		
		StepSelectionTreeFactory factory = new StepSelectionTreeFactory();
		StepSelectionTree tree = factory.createTree();
		for (Map.Entry<String, SortedSet<StepSelection>> stepList : tree.getEntries()) {
			Set<StepSelection> steps = stepList.getValue();
			for (StepSelection step : steps) {
				String path = step.getPathName() + "/" + step.getSelectionName();
				// The break leaves only the inner loop, so if several entries hold the same path,
				// the one found last is returned; a null stepPath never matches and yields null.
				if (stepPath != null && path != null && path.equals(stepPath)) {
					result = step;
					break;
				}
			}
		}
		return result;
	}
	
	public static PluginCommand getPluginCommand(StepSelection stepSelection) {
		PluginCommand result = null;
		// The cast throws ClassCastException for any other kind of selection.
		PluginCommandStepSelection pluginCommandStepSelection = (PluginCommandStepSelection)stepSelection;
		// The prefix's length is cut off without checking that the prefix is present, so
		// "pluginCommandId:" followed by a UUID leaves just the UUID text; UUID.fromString throws
		// IllegalArgumentException if the rest is not a UUID.
		String id = pluginCommandStepSelection.getId().substring("pluginCommandId:".length());
		UUID pluginCommandId = UUID.fromString(id);
		result = PluginFactory.getInstance().getCommandForId(pluginCommandId);
		return result;
	}
}
