/*
 * Handles requests for one workflow definition, supplied through the constructor. A GET returns
 * the WorkflowJSONRenderer summary. The graph path hands the same definition to a GraphResource,
 * which reads and replaces its job-config graph.
 */
package com.torrotix.ubuild.web.rest.workflow;

import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.web.rest.workflow.graph.GraphResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class WorkflowResource  {
    
    private final WorkflowDefinition workflow;
    
    public WorkflowResource(WorkflowDefinition workflow) {
        this.workflow = workflow;
    }
    
    @GET 
    @Produces("application/json") 
    public Response getWorkflows() throws Exception {
        
        JSONObject json = new WorkflowJSONRenderer().toSimpleJSON(workflow);
        
        return Response.ok().entity(json).build();
    }
    /**
     * This method has no HTTP method annotation, so it is a sub-resource locator. Every request on
     * /graph is dispatched to the returned GraphResource.
     */
    @Path("/graph")
    public GraphResource getGraph() {
        return new GraphResource(workflow);
    }

}
