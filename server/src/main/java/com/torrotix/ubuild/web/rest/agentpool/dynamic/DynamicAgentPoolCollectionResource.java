/*
 * Serves the dynamic agent pool collection. A GET renders every dynamic pool through one
 * DynamicAgentPoolJSONRenderer. Sub-paths pass requests on to the rule-type and rule-condition
 * resources or to a per-pool resource. For the per-pool path, findAgentPool restores the pool by
 * id or by name, and getAgentPool reports a missing pool as 404 before building a
 * DynamicAgentPoolResource around it.
 */
package com.torrotix.ubuild.web.rest.agentpool.dynamic;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.rest.agentpool.dynamic.rule.RuleConditionEnumResource;
import com.torrotix.ubuild.web.rest.agentpool.dynamic.rule.RuleTypeEnumResource;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jettison.json.JSONArray;

/**
 * Collection resource for dynamic agent pools
 * 
 */
@Path("/dynamicAgentPools")
public class DynamicAgentPoolCollectionResource {
    
    /**
     * Get the set of dynamic agent pools
     * @return JSON of the dynamic agent pools
     * @throws Exception 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDynamicAgentPools() 
    throws Exception {
        JSONArray responseJSON = new JSONArray();
        
        // toSimpleJSON never reads the renderer's error list, so one instance is reused for every
        // pool in the loop.
        DynamicAgentPoolJSONRenderer renderer = new DynamicAgentPoolJSONRenderer();
        
        List<DynamicAgentPool> agentPools = AgentPoolFactory.getInstance().restoreAllDynamic();
        for (DynamicAgentPool agentPool : agentPools) {
            // Each element carries the pool's id, its name and its whole nested rule group, so the
            // response grows with the size of the rule trees.
            responseJSON.put(renderer.toSimpleJSON(agentPool));    
        }
        
        return Response.ok().entity(responseJSON).build();
    }
    
    /**
     * This sub-resource locator has no HTTP method of its own, so JAX-RS hands the rest of the
     * request to the returned object.
     */
    @Path("/ruleTypes")
    public RuleTypeEnumResource getRuleTypes() {
        return new RuleTypeEnumResource();
    }
    
    @Path("/ruleConditions")
    public RuleConditionEnumResource getRuleConditions() {
        return new RuleConditionEnumResource();
    }
    
    /**
     * Get a dynamic agent pool resource
     * @param poolIdentifier - id or name of a dynamic agent pool
     * @return a dynamic agent pool resource
     */
    @Path("/{id}")
    public DynamicAgentPoolResource getAgentPool(@PathParam("id") String poolIdentifier) {
        // A null result means the lookup found no pool; restore failures are already handled
        // inside findAgentPool.
        DynamicAgentPool dynAgentPool = findAgentPool(poolIdentifier);
        if (dynAgentPool == null) {
            String exceptionString = TranslateMessage.translate("DynamicAgentPoolNotFoundFor", poolIdentifier);
            WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, exceptionString);
        }
        return new DynamicAgentPoolResource(dynAgentPool);
    }
    
    /**
     * Utility method for retrieving a dynamic agent pool given its id or name
     */
    DynamicAgentPool findAgentPool(String poolIdentifier) {
        DynamicAgentPool agentPool = null;
        
        RestUtils utils = new RestUtils();
        // The result of toId picks the branch below: a non-null id leads to a lookup by id, while
        // null makes the raw identifier be looked up as a pool name.
        Long poolId = utils.toId(poolIdentifier);

        try {
            if (poolId != null) { // id
                // The cast throws ClassCastException if the restored pool is not dynamic, and the
                // catch below turns that, like any other restore failure, into a 500 rather than a
                // 404.
                agentPool = (DynamicAgentPool) AgentPoolFactory.getInstance().restore(poolId);
            }
            else { // Name
                agentPool = (DynamicAgentPool) AgentPoolFactory.getInstance().restoreForName(poolIdentifier);
            }
        } catch(Exception e) {
            String exceptionString = TranslateMessage.translate("DynamicAgentPoolRestorationError", poolIdentifier);
            WebApplicationExceptionFactory.throwTextException(Status.INTERNAL_SERVER_ERROR, exceptionString);
        }

        return agentPool;
    }
}
