/*
 * REST root for build requests at /processRequests. POST turns the JSON body into a request
 * through BuildRequestJSONRenderer, stores and commits it, starts it through BuildService and
 * answers 201 with a Location URI and the simple JSON form. The {id} sub-path restores a stored
 * request and hands it to ProcessRequestResource, with the "extended" query parameter choosing the
 * level of detail.
 */
package com.torrotix.ubuild.web.rest.request;

import com.sun.jersey.api.NotFoundException;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;

import java.net.URI;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/processRequests")
public class ProcessRequestCollectionResource {
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createProcessRequest(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        BuildRequestJSONRenderer renderer = new BuildRequestJSONRenderer();
        BuildRequest buildRequest = renderer.toObject(json);
        // Stored and committed before it is started, so the request has its id for the Location
        // URI and is persisted before BuildService receives it.
        buildRequest.store();
        UnitOfWork.getCurrent().commit();

        // A request with no build life is started as a new build. One tied to a build life runs
        // its workflow against that life.
        if (buildRequest.getBuildLife() == null) {
            BuildService.getInstance().runBuild(buildRequest);
        }
        else {
            BuildService.getInstance().runWorkflow(buildRequest);
        }
        // Built from this class's path plus getProcessRequest's "{id}" template, giving a URI
        // ending in /processRequests/ followed by the new id.
        URI uri = uriInfo.getBaseUriBuilder().path(ProcessRequestCollectionResource.class)
             .path(ProcessRequestCollectionResource.class, "getProcessRequest").build(buildRequest.getId());
        
        JSONObject createdJSON = renderer.toSimpleJSON(buildRequest);
        
        // Create a 201 Response with a link to the newly created resource in the Location header.
        return Response.created(uri).entity(createdJSON).build();
    }

    @Path("{id}")
    public ProcessRequestResource getProcessRequest(@PathParam("id") Long id, @Context UriInfo uriInfo) throws Exception {

        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        // Only "true" in any letter case turns on the extended form; an absent parameter or any
        // other value gives the simple form.
        boolean extended = Boolean.parseBoolean(queryParams.getFirst("extended"));        
        
        BuildRequest processRequest = BuildRequestFactory.getInstance().restore(id);
        if (processRequest == null) {
            // Jersey's NotFoundException yields a 404 response carrying the translated message.
            throw new NotFoundException(TranslateMessage.translate("BuildRequestNotFoundForException", String.valueOf(id)));
        }
        return new ProcessRequestResource(processRequest, extended);
    }
}
