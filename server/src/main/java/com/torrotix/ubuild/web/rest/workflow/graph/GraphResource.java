/*
 * Reads and replaces the job-config graph of one workflow definition. GET renders the current
 * graph with GraphJSONRenderer. POST and PUT behave identically: both parse the posted JSON into a
 * new graph and set it on the workflow. They then render the graph back from the workflow, commit
 * the current UnitOfWork and return the rendered JSON.
 */
package com.torrotix.ubuild.web.rest.workflow.graph;

import com.torrotix.commons.graph.Graph;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class GraphResource {

    private WorkflowDefinition workflow;

    public GraphResource(WorkflowDefinition workflow) {
        this.workflow = workflow;
    }

    @GET
    @Produces("application/json")
    public Response getGraph() throws Exception {
        GraphJSONRenderer renderer = new GraphJSONRenderer();
        JSONObject json = renderer.toSimpleJSON(workflow.getWorkflowJobConfigGraph());
        return Response.ok().entity(json).build();
    }

    @POST
    @Consumes("application/json")
    public Response createGraph(JSONObject json) throws Exception {
        JSONObject object = updateWorkflowDefGraph(json);
        return Response.ok().entity(object).build();
    }

    @PUT
    @Consumes("application/json")
    public Response updateGraph(JSONObject json) throws Exception {
        JSONObject object = updateWorkflowDefGraph(json);
        return Response.ok().entity(object).build();
    }

    private JSONObject updateWorkflowDefGraph(JSONObject json) throws Exception {
        // A fresh renderer per request keeps its idMap from carrying node ids over from other
        // requests.
        GraphJSONRenderer renderer = new GraphJSONRenderer();
        Graph<WorkflowDefinitionJobConfig> graph = renderer.parse(json);
        workflow.setWorkflowJobConfigGraph(graph);
        JSONObject object = renderer.toSimpleJSON(workflow.getWorkflowJobConfigGraph());
        // The commit comes last, after rendering, so an exception while parsing or rendering skips
        // it.
        UnitOfWork.getCurrent().commit();
        return object;
    }

}
