/*
 * Serves the JSON collection endpoint for job precondition scripts. GET lists every script
 * restored by JobPreConditionScriptFactory, POST creates one, and an {id} path segment is resolved
 * to one script that JobPreConditionScriptResource then handles. JobPreConditionScriptJSONRenderer
 * both stores from JSON and renders to JSON, so each request builds its own renderer and the class
 * keeps no state between calls.
 */
package com.torrotix.ubuild.web.rest.script.precondition.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/jobPreConditionScripts")
public class JobPreConditionScriptCollectionResource {

    /**
     * Each script is rendered as the same simple JSON the single-script GET returns; with no
     * stored scripts the reply is an empty array.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScripts() throws Exception {
        JSONArray scriptArray = new JSONArray();
        JobPreConditionScriptJSONRenderer renderer = new JobPreConditionScriptJSONRenderer();
        for (JobPreConditionScript script : JobPreConditionScriptFactory.getInstance().restoreAll()) {
            scriptArray.put(renderer.toSimpleJSON(script));
        }
        
        return Response.ok().entity(scriptArray).build();
    }

    /**
     * The renderer stores and commits the script before it is rendered, so the reply shows the
     * script as stored.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createWorkflow(JSONObject json) throws Exception {
        JobPreConditionScriptJSONRenderer renderer = new JobPreConditionScriptJSONRenderer();
        JobPreConditionScript script = renderer.createPreConditionScript(json);
        JSONObject result = renderer.toSimpleJSON(script);
        return Response.ok().entity(result).build();
    }
    
    @Path("/{id}")
    public JobPreConditionScriptResource getWorkflow(@PathParam("id") String scriptId) {
        JobPreConditionScript script = findPreConditionScript(scriptId);
        // When neither an id nor a name matches, a NOT_FOUND text error naming the identifier is
        // raised through WebApplicationExceptionFactory.
        if (script == null) {
            String error = TranslateMessage.translate("PreConditionScriptNotFoundForException", scriptId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, error);
        }
        return new JobPreConditionScriptResource(script);
    }

    JobPreConditionScript findPreConditionScript(String scriptIdentifier) {
        JobPreConditionScript script = null;
        RestUtils utils = new RestUtils();
        // The path value may be an id or a name: when toId yields null, the text is looked up as a
        // script name instead.
        Long scriptId = utils.toId(scriptIdentifier);
        try {
            if (scriptId != null) {
                script = JobPreConditionScriptFactory.getInstance().restore(scriptId);
            }
            else {
                script = JobPreConditionScriptFactory.getInstance().restoreForName(scriptIdentifier);
            }
        }
        catch (PersistenceException e) {
            // Only PersistenceException is mapped here, to INTERNAL_SERVER_ERROR; other exceptions
            // from the factory pass through unchanged.
            String error = TranslateMessage.translate("PreConditionScriptRestorationException", scriptIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, error);
        }
        
        return script;
    }
}
