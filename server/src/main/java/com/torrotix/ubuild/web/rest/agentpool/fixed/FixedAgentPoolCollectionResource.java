/*
 * Exposes fixed agent pools under /fixedAgentPools. GET lists every fixed pool as JSON, POST
 * creates one from a JSON body, and /{id} hands the request to a FixedAgentPoolResource bound to
 * the pool it finds. A lookup accepts either something RestUtils.toId turns into an id or a pool
 * name, because a null id falls back to a search by name. FixedAgentPoolJSONRenderer does both the
 * JSON shaping and the creation, so this class only routes requests to it and builds the
 * responses.
 */
package com.torrotix.ubuild.web.rest.agentpool.fixed;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/fixedAgentPools")
public class FixedAgentPoolCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFixedAgentPools() throws Exception {

        // One renderer is shared across all pools, and each pool becomes one element of a flat
        // array; an empty store gives [].
        JSONArray json = new JSONArray();
        FixedAgentPoolJSONRenderer jsonRenderer = new FixedAgentPoolJSONRenderer();
        List<FixedAgentPool> agentPools = AgentPoolFactory.getInstance().restoreAllFixed();
        for (FixedAgentPool agentPool : agentPools) {
            json.put(jsonRenderer.toSimpleJSON(agentPool));
        }
        return Response.ok().entity(json).build();
    }

    /**
     * This is a sub-resource locator: it has no HTTP method annotation, so JAX-RS calls it to get
     * the object that serves the rest of a /{id} request, meaning GET, PUT and DELETE are handled
     * by FixedAgentPoolResource.
     */
    @Path("/{id}")
    public FixedAgentPoolResource getAgentPool(@PathParam("id") String poolIdentifier) {
        
        FixedAgentPool agentPool = findAgentPool(poolIdentifier);
        // A pool found by neither id nor name is reported as NOT_FOUND with a translated message
        // that names the identifier.
        if (agentPool == null) {
            String msg = TranslateMessage.translate("FixedAgentPoolNotFoundFor", poolIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, msg);
        }
        
        FixedAgentPoolResource resource = new FixedAgentPoolResource(agentPool);
        return resource;
    }

    FixedAgentPool findAgentPool(String poolIdentifier) {
        
        FixedAgentPool agentPool = null;

        RestUtils restUtils = new RestUtils();
        // For example, if toId returns 42 the pool is restored by id 42, and if it returns null
        // the raw identifier text is used as the pool name.
        Long poolId = restUtils.toId(poolIdentifier);
        try {
            if (poolId != null) {
                // The cast assumes the stored pool is a fixed one; a pool of another kind throws
                // ClassCastException here, which the catch below reports like any other failure.
                agentPool = (FixedAgentPool) AgentPoolFactory.getInstance().restore(poolId);
            }
            else { // search by name
                agentPool = (FixedAgentPool) AgentPoolFactory.getInstance().restoreForName(poolIdentifier);
            }
        }
        catch (Exception e) {
            // Any restoration failure, including a failed cast, becomes an INTERNAL_SERVER_ERROR
            // text response instead of the raw exception.
            String msg = TranslateMessage.translate("FixedAgentPoolRestorationError", poolIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, msg);
        }
        
        return agentPool;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createFixedAgentPool(JSONObject json) throws Exception {

        FixedAgentPoolJSONRenderer jsonRenderer = new FixedAgentPoolJSONRenderer();
        // The renderer stores the new pool and commits the current unit of work before this method
        // renders it.
        FixedAgentPool fixedPool = jsonRenderer.createFixedAgentPool(json);
        JSONObject jsonPool = jsonRenderer.toSimpleJSON(fixedPool);
        
        // The Location header reuses the path the renderer wrote under "location", e.g.
        // /rest2/fixedAgentPools/7 for id 7, and the response repeats the rendered pool with
        // status 201.
        URI location = UriBuilder.fromPath(jsonPool.getString("location")).build();
        return Response.created(location).entity(jsonPool).build();
    }

}
