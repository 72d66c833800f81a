/*
 * Serves GET, PUT and DELETE for one fixed agent pool that the collection resource's locator has
 * already found, and holds that pool for the request. GET and PUT answer with the pool as
 * FixedAgentPoolJSONRenderer renders it; PUT first applies and commits the body. DELETE removes
 * the pool, commits, and answers 204 with no body.
 */
package com.torrotix.ubuild.web.rest.agentpool.fixed;

import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class FixedAgentPoolResource {

    private FixedAgentPool pool = null;
    
    public FixedAgentPoolResource(FixedAgentPool pool) {
        this.pool = pool;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFixedAgentPool() throws Exception {
        
        JSONObject json = new FixedAgentPoolJSONRenderer().toSimpleJSON(pool);
        return Response.ok().entity(json).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateFixedAgentPool(JSONObject json) throws Exception {

        FixedAgentPoolJSONRenderer jsonRenderer = new FixedAgentPoolJSONRenderer();
        jsonRenderer.updateFixedAgentPool(pool, json);
        // The response is rendered from the same in-memory pool after the update, so it shows the
        // name, description and agents just applied.
        JSONObject jsonPool = jsonRenderer.toSimpleJSON(pool);
        
        return Response.ok().entity(jsonPool).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFixedAgentPool() throws Exception {
        
        pool.delete();
        UnitOfWork.getCurrent().commit();
        return Response.noContent().build();    
    }
    
}
