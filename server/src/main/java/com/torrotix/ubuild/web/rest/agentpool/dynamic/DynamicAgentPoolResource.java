package com.torrotix.ubuild.web.rest.agentpool.dynamic;

import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.agentpool.rule.group.GroupRule;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jettison.json.JSONObject;

/**
 * REST resource for a single dynamic agent pool
 * 
 */
public class DynamicAgentPoolResource {
    
    private DynamicAgentPool pool = null;
    
    /**
     * Constructor.
     * @param dynAgentPool - the dynamic agent pool for this resource
     */
    public DynamicAgentPoolResource(DynamicAgentPool dynAgentPool) {
        this.pool = dynAgentPool;
    }
    
    /**
     * Get JSON representation of the Dynamic Agent Pool
     * @return JSONObject whose members represent this dynamic agent pool.
     * @throws Exception 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDynamicAgentPool() 
    throws Exception {
        DynamicAgentPoolJSONRenderer renderer = new DynamicAgentPoolJSONRenderer();
        JSONObject json = renderer.toSimpleJSON(pool);
        return Response.ok().entity(json).build();
    }
    
    /**
     * Creates a group rule (previous group rule will be over-written) for
     * this dynamic agent pool using the provided JSON.
     * 
     * @param requestJSON - json representation of group rule
     * @return Response - JSON representation of an dynamic agent pool with
     * the added group rule
     * @throws Exception
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response createGroupRule(JSONObject requestJSON) 
    throws Exception {
        DynamicAgentPoolJSONRenderer renderer = new DynamicAgentPoolJSONRenderer();
        
        // The request must carry a "group" object. If it is missing, getJSONObject throws
        // JSONException.
        JSONObject json = requestJSON.getJSONObject("group");
        GroupRule group = renderer.groupFromJSON(json);
        JSONObject responseJSON = null;
        
        List<String> errors = renderer.getErrors();
        // Report all collected errors
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String error : errors) {
                // The messages are joined with a trailing space each. For example, errors "A" and
                // "B" give "A B ".
                sb.append(error + " ");
            }
            WebApplicationExceptionFactory.throwTextException(Status.BAD_REQUEST, sb.toString());
        }
        
        // The existing rules are cleared first, so the request fully replaces them, and the
        // top-level logic parsed from the request replaces the pool's.
        pool.getGroup().setLogic(group.getLogic());
        pool.getGroup().removeAllRules();
        pool.getGroup().addRules(group.getRules());
        // The commit comes after the rules are replaced, so the response rendered below shows the
        // stored state.
        UnitOfWork.getCurrent().commit();
        
        responseJSON = renderer.toSimpleJSON(pool);
        return Response.ok().entity(responseJSON).build();
    }
}
