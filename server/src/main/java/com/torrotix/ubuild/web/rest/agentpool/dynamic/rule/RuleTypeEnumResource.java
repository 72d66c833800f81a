/*
 * Answers GET with status 200 and the JSON array of all rule types that RuleTypeEnumJSONRenderer
 * builds, rebuilt from the enum on each request.
 */
package com.torrotix.ubuild.web.rest.agentpool.dynamic.rule;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

public class RuleTypeEnumResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDynamicAgentPool() throws Exception {
        
        JSONArray json = new RuleTypeEnumJSONRenderer().toSimpleJSON();
        return Response.ok().entity(json).build();
    }
    
}
