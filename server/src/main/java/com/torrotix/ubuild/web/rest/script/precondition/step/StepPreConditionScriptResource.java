/*
 * Handles requests for one step precondition script already found by
 * StepPreConditionScriptCollectionResource. GET renders it, PUT updates it through the renderer,
 * and DELETE removes it and commits the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.script.precondition.step;

import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class StepPreConditionScriptResource {
    /**
     * Fixed when the collection's locator builds this object for a request.
     */
    private final StepPreConditionScript script;

    public StepPreConditionScriptResource(StepPreConditionScript script) {
        this.script = script;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreConditionScripts() throws Exception {
        JSONObject json = new StepPreConditionScriptJSONRenderer().toSimpleJSON(script);
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePreConditionScript(JSONObject json) throws Exception {
        StepPreConditionScriptJSONRenderer renderer = new StepPreConditionScriptJSONRenderer();
        renderer.updatePreConditionScript(script, json);
        // The same renderer and script are reused, so the reply shows the values just committed.
        JSONObject result = renderer.toSimpleJSON(script);
        return Response.ok().entity(result).build();
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteWorkflow() throws Exception {
        script.delete();
        // delete() is followed by a commit of the current UnitOfWork; the reply is a 200 with no
        // body.
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
}
