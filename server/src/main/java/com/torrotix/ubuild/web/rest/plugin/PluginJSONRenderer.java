/*
 * Renders a plugin as one JSON object: identity and version fields, its prop sheet defs, its
 * commands with a prop sheet def each, and a REST location. Prop sheet defs at both levels go
 * through the single PropSheetDefJSONRenderer the instance holds.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.properties.PropSheetDefJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PluginJSONRenderer extends BaseJSONRenderer {
    
    private final PropSheetDefJSONRenderer propSheetDefRenderer = new PropSheetDefJSONRenderer();
    
    public JSONObject toJSON(Plugin plugin) throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "id", plugin.getId());
        put(json, "name", plugin.getName());
        put(json, "description", plugin.getDescription());
        put(json, "hash", plugin.getPluginHash());
        put(json, "pluginId", plugin.getPluginId());
        // The release version is exposed as pluginVersion and getPluginVersion as apiVersion, so
        // the JSON keys and the getter names don't line up.
        put(json, "pluginVersion", plugin.getReleaseVersion());
        put(json, "apiVersion", plugin.getPluginVersion());

        put(json, "tag", plugin.getTag());
        // The runtime class's simple name, so the value reflects the concrete plugin subclass.
        put(json, "type", plugin.getClass().getSimpleName());

        PropSheetGroup propSheetGroup = plugin.getPropSheetGroup();
        // A plugin without a prop sheet group omits the propSheetDefs key entirely instead of
        // sending an empty value.
        if (propSheetGroup != null) {
            put(json, "propSheetDefs", 
                    propSheetDefRenderer.toJSON(propSheetGroup.getPropSheetDefSet()));
        }
        
        put(json, "commands", commandsToJSON(plugin.getCommands()));
        
        // The location is a fixed path string, not built from the request URI the way the upload
        // response's Location header is.
        put(json, "location", "/rest2/plugins/" + plugin.getId());
        
        return json;
    }
    
    private JSONArray commandsToJSON(List<PluginCommand> commands) throws JSONException {
        JSONArray jsonCommands = new JSONArray();
        
        for (final PluginCommand command : commands) {
            final JSONObject jsonCommand = new JSONObject();
            put(jsonCommand, "id", command.getId());
            put(jsonCommand, "name", command.getName());
            put(jsonCommand, "description", command.getDescription());
            put(jsonCommand, "type", command.getType());
            put(jsonCommand, "validationScriptLanguage", command.getValidationScriptLanguage());  
            put(jsonCommand, "validationScript", command.getValidationScriptContent());  

            put(jsonCommand, "postProcessingScript", command.getPostProcessingScript());  

            
            put(jsonCommand, "propSheetDef", propSheetDefRenderer.toJSON(command.getPropSheetDef()));

            jsonCommands.put(jsonCommand);
        }
        
        return jsonCommands;
    }
    
    
}
