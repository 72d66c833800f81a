/*
 * GET handler for the agent work-directory lock view, reached through CurrentActivityResource at
 * /currentActivity/agentDirLocks.
 */
package com.torrotix.ubuild.web.rest.currentactivity;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CurrentActivityAgentsDirLocksResource {

    UriInfo uriInfo = null;
    
    public CurrentActivityAgentsDirLocksResource(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }
    
    /**
     * Delegates entirely to CurrentActivityJSONRenderer.agentDirLocksToJSON. A JSONException from
     * rendering propagates to the JAX-RS runtime instead of being turned into a response here.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentsActivity() throws PersistenceException, JSONException {
        CurrentActivityJSONRenderer renderer = new CurrentActivityJSONRenderer();
        JSONObject json = renderer.agentDirLocksToJSON();
        
        return Response.ok().entity(json).build();
    }
}
