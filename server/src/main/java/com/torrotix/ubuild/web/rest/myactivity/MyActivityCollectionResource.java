/*
 * Exposes the activity list over JAX-RS at /myactivity, with project- and workflow-filtered
 * variants at /myactivity/project/{id} and /myactivity/workflow/{id}. Each GET reads the pageIndex
 * query parameter and passes it, along with any id, to a fresh MyActivityJSONRenderer. It returns
 * the renderer's JSON object as a 200 response.
 */
package com.torrotix.ubuild.web.rest.myactivity;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path(value = "/myactivity")
public class MyActivityCollectionResource {

    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    public Response getMyActivity(@Context UriInfo uriInfo) throws PersistenceException, JSONException {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // pageIndex is required: Integer.valueOf on a missing or non-numeric value throws
        // NumberFormatException, and nothing here catches it.
        int pageIndex = Integer.valueOf(queryParams.getFirst("pageIndex"));

        JSONObject json = new JSONObject();

        MyActivityJSONRenderer renderer = new MyActivityJSONRenderer();
        json = renderer.getMyActivity(pageIndex);

        // The entity is the JSONObject itself; turning it into the response body is left to the
        // JAX-RS providers.
        return Response.ok().entity(json).build();
    }

    @Path(value = "/project/{id}")
    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    public Response getMyActivityProject(@PathParam("id") String projectIdentifier, @Context UriInfo uriInfo)
                    throws PersistenceException, JSONException {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        int pageIndex = Integer.valueOf(queryParams.getFirst("pageIndex"));

        JSONObject json = new JSONObject();

        MyActivityJSONRenderer renderer = new MyActivityJSONRenderer();
        // The path id is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException before any query runs.
        json = renderer.getMyActivityForProject(pageIndex, Long.valueOf(projectIdentifier));

        return Response.ok().entity(json).build();
    }

    @Path(value = "/workflow/{id}")
    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    public Response getMyActivityWorkflow(@PathParam("id") String workflowIdentifier, @Context UriInfo uriInfo)
                    throws PersistenceException, JSONException {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        int pageIndex = Integer.valueOf(queryParams.getFirst("pageIndex"));

        JSONObject json = new JSONObject();

        MyActivityJSONRenderer renderer = new MyActivityJSONRenderer();
        // Same flow as the project variant, but the query is narrowed by workflow id instead.
        json = renderer.getMyActivityForWorkflow(pageIndex, Long.valueOf(workflowIdentifier));

        return Response.ok().entity(json).build();
    }
}
