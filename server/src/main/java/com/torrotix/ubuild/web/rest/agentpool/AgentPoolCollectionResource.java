package com.torrotix.ubuild.web.rest.agentpool;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/*
 * REST Resource for a collection of agent pools
 *
 */
@Path("/agentPools")
public class AgentPoolCollectionResource {
    
    /**
     * Get the agent pool collection
     * @return a JSON array of all agent pools
     * @throws PersistenceException
     * @throws JSONException
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentPools() 
    throws PersistenceException, JSONException {
        JSONArray json = new JSONArray();
        
        // Each request builds its own renderer; it holds no state between calls.
        AgentPoolJSONRenderer renderer = new AgentPoolJSONRenderer();            
        json = renderer.getAllAgentPools();
        
        // The body is always a JSON array, and it is empty when no pools exist.
        return Response.ok().entity(json).build();
    }
}
