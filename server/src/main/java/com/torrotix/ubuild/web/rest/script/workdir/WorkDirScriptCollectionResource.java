/*
 * Serves the collection of work-directory scripts over REST. GET lists every stored script as
 * simple JSON, and POST builds a new script from the request body, persists it and echoes it back.
 * The /{id} path hands the rest of the request to a WorkDirScriptResource for that one script.
 * findWorkDirScript does the lookup for the locator: it accepts either a numeric id or a name. A
 * persistence failure becomes a 500 response, and a script that cannot be found becomes a 404.
 */
package com.torrotix.ubuild.web.rest.script.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/workDirScripts")
public class WorkDirScriptCollectionResource {
    
    @GET
    @Produces("application/json")
    public Response getScripts() throws Exception {
        JSONArray array = new JSONArray();
        
        WorkDirScriptJSONRenderer renderer = new WorkDirScriptJSONRenderer();
        
        // Scripts are rendered in the order restoreAll returns them; with none stored the response
        // is an empty JSON array.
        for (WorkDirScript workflow : WorkDirScriptFactory.getInstance().restoreAll()) {
            array.put(renderer.toSimpleJSON(workflow));
        }
        
        return Response.ok().entity(array).build();
    }
    
    @POST
    @Consumes("application/json")
    public Response createWorkflow(JSONObject json) throws Exception {
        WorkDirScriptJSONRenderer renderer = new WorkDirScriptJSONRenderer();
        // The renderer stores the script and commits before returning, so the JSON built next
        // carries the id the store assigned.
        WorkDirScript workflow = renderer.createWorkDirScript(json);
        
        JSONObject object = renderer.toSimpleJSON(workflow);
        
        return Response.ok().entity(object).build();
    }
    
    /**
     * Sub-resource locator: it has no HTTP method annotation, so JAX-RS sends the remaining path
     * and verb to the returned WorkDirScriptResource.
     */
    @Path("/{id}")
    public WorkDirScriptResource getWorkflow(@PathParam("id") String scriptId) {        
        WorkDirScript script = findWorkDirScript(scriptId);
        
        if (script == null) {
            String message = TranslateMessage.translate("WorkDirScriptNotFoundForException", scriptId);
            // A null script means neither the id nor the name matched, so the response is 404 with
            // a translated message naming the identifier.
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        WorkDirScriptResource resource = new WorkDirScriptResource(script);
        
        return resource;
    }
    
    WorkDirScript findWorkDirScript(String scriptIdentifier) {
        WorkDirScript script = null;
        
        RestUtils utils = new RestUtils();
        // When toId gives a non-null id, the script is restored by key; when it gives null, the
        // raw identifier string is used as a name.
        Long scriptId = utils.toId(scriptIdentifier);
        
        try {
            if (scriptId != null) {
                script = WorkDirScriptFactory.getInstance().restore(scriptId);
            }
            else {
                script = WorkDirScriptFactory.getInstance().restoreForName(scriptIdentifier);
            }
        }
        catch (PersistenceException e) {
            // A PersistenceException from either lookup becomes a 500 response with a translated
            // message that includes the identifier.
            String message = TranslateMessage.translate("WorkDirScriptRestorationException", scriptIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return script;
    }
}
