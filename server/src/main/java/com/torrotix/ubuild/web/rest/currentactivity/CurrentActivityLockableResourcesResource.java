/*
 * GET handler at /currentActivity/lockableResources. It returns
 * CurrentActivityJSONRenderer.lockableResourcesActivityToSimpleJSON unchanged: only resources with
 * current locks, each with a usage status and its holders.
 */
package com.torrotix.ubuild.web.rest.currentactivity;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CurrentActivityLockableResourcesResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentsActivity() throws PersistenceException, JSONException {
        // build the json object
        CurrentActivityJSONRenderer currentActivityRenderer =
            new CurrentActivityJSONRenderer();
        // If restoring resources failed, this object has no lockableResources key but is still
        // sent with 200 OK.
        JSONObject json = currentActivityRenderer.lockableResourcesActivityToSimpleJSON();
        
        // build the response with the json object
        return Response.ok().entity(json).build();
    }
}
