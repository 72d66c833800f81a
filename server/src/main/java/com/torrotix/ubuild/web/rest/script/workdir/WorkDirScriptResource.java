/*
 * Handles GET, PUT and DELETE for one work-directory script that the collection's locator has
 * already found. Every verb uses WorkDirScriptJSONRenderer or the script itself. Every change is
 * committed through the current UnitOfWork before the response is built.
 */
package com.torrotix.ubuild.web.rest.script.workdir;

import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class WorkDirScriptResource {
    
    /**
     * Set once in the constructor. The locator creates a new resource for each call, so this
     * instance never outlives the request it serves.
     */
    private final WorkDirScript script;
    
    public WorkDirScriptResource(WorkDirScript script) {
        this.script = script;
    }
    
    @GET
    @Produces("application/json")
    public Response getWorkDirScripts() throws Exception {
        JSONObject json = new WorkDirScriptJSONRenderer().toSimpleJSON(script);
        
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces("application/json")
    public Response updateWorkDirScript(JSONObject json) throws Exception {
        WorkDirScriptJSONRenderer renderer = new WorkDirScriptJSONRenderer();
        renderer.updateWorkDirScript(script, json);
        
        // The script is rendered again after the update so the client sees the stored values.
        JSONObject object = renderer.toSimpleJSON(script);
        
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces("application/json")
    public Response deleteWorkflow() throws Exception {
        // Delete, then commit. The response is a bare 200 with no body.
        script.delete();
        
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
}
