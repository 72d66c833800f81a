/*
 * Serves the property schema of one step type as a JSON array, choosing the renderer path by the
 * StepSelection's concrete kind. Plugin-command steps are resolved to their PluginCommand through
 * the UUID embedded in their id. Built-in steps are keyed by the simple class name of their config
 * class.
 */
package com.torrotix.ubuild.web.rest.step.types;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.ubuild.web.admin.step.BuiltInStepSelection;
import com.torrotix.ubuild.web.admin.step.PluginCommandStepSelection;
import com.torrotix.ubuild.web.admin.step.StepSelection;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

public class StepTypeResource {

    private final StepSelection step;
    
    public StepTypeResource(StepSelection step) {
        this.step = step;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProperties() throws Exception {
        JSONArray json = null;
        
        StepTypeJSONRenderer renderer = new StepTypeJSONRenderer();
        if (step instanceof PluginCommandStepSelection) {
            PluginCommandStepSelection pluginStep = (PluginCommandStepSelection) step;
            
            // The id is expected to start with the pluginCommandId: prefix, which is removed by
            // length alone. The rest must be a UUID string, or UUID.fromString throws
            // IllegalArgumentException.
            String id = pluginStep.getId().substring("pluginCommandId:".length());
            UUID pluginCommandId = UUID.fromString(id);
            
            PluginCommand pluginCommand = PluginFactory.getInstance().getCommandForId(pluginCommandId);
            
            json = renderer.toSimpleJSON(pluginCommand);
        }
        else if (step instanceof BuiltInStepSelection) {
            BuiltInStepSelection builtInStep = (BuiltInStepSelection) step;
            String stepConfigClassName = builtInStep.getId().substring("builtInStep:".length());
            
            // Keeps the text after the last dot, so
            // builtInStep:a.b.LabelSourcePluginMetaStepConfig gives
            // LabelSourcePluginMetaStepConfig. With no dot, lastIndexOf returns -1 and the whole
            // remainder is kept.
            String className = stepConfigClassName.substring(stepConfigClassName.lastIndexOf('.') + 1);
            
            json = renderer.toSimpleJSON(className);
        }
        
        // For a StepSelection of any other kind, json stays null and the 200 response carries a
        // null entity.
        return Response.ok().entity(json).build();
    }
}
