/*
 * Lists every trigger of one build or secondary process as a JSON array. The process is fixed when
 * the resource is built. Each GET restores that process's triggers through TriggerFactory and maps
 * each one to an object with its id, name, concrete class name, flags, priority and properties.
 */
package com.torrotix.ubuild.web.rest.trigger;

import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.TriggerFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The triggers of a build or secondary process.
 */
public class TriggerCollectionResource {

    /**
     * The workflow whose triggers are listed; set once by the constructor and never changed.
     */
    private final Workflow process;

    public TriggerCollectionResource(Workflow process) {
        this.process = process;
    }

    @GET
    @Summary("Get information about all triggers of the process")
    @Description("Return a JSON representation of the triggers of the process.")
    @Produces("application/json")
    public Response getTriggers() throws Exception {
        JSONArray array = new JSONArray();
        for (Trigger trigger : TriggerFactory.getInstance().restoreAllForWorkflow(process)) {
            array.put(toJSON(trigger));
        }
        return Response.ok().entity(array).build();
    }

    private JSONObject toJSON(Trigger trigger) throws JSONException {
        JSONObject properties = new JSONObject();
        // Properties are copied one by one into a nested object, keyed as the trigger stores them.
        for (Map.Entry<String, String> entry : trigger.getProperties().entrySet()) {
            properties.put(entry.getKey(), entry.getValue());
        }
        // "type" is the runtime class's simple name, so each subclass reports its own name;
        // priority is sent as text, e.g. 5 becomes "5".
        return new JSONObject()
            .put("id", trigger.getId())
            .put("name", trigger.getName())
            .put("type", trigger.getClass().getSimpleName())
            .put("enabled", trigger.isEnabled())
            .put("forced", trigger.isForced())
            .put("priority", String.valueOf(trigger.getPriority()))
            .put("properties", properties);
    }
}
