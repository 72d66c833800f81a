/*
 * Handles GET, PUT and DELETE for one Status. When StatusCollectionResource.getStatus creates it,
 * the permission check has already run. The extended query flag is parsed once in the constructor
 * and governs both the GET response and the body returned after PUT. Updates go through
 * StatusJSONRenderer.updateStatus, which commits, and delete commits on its own.
 */
package com.torrotix.ubuild.web.rest.status;

import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful representation of a Status.
 */
public class StatusResource {

    private final Status status;
    private boolean isExtended = false;
    
    public StatusResource(Status status, UriInfo uriInfo) {
        this.status = status;

        // A null UriInfo leaves isExtended false, so the simple form is used.
        if (uriInfo != null) {
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            String extendedStr = queryParams.getFirst("extended");
            isExtended = Boolean.valueOf(extendedStr);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus() throws Exception {
        JSONObject json = null;
        StatusJSONRenderer renderer = new StatusJSONRenderer();
        
        if (isExtended) {
            json = renderer.toExtendedJSON(status);
        }
        else {
            json = renderer.toSimpleJSON(status);
        }
        
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateStatus(JSONObject json) throws Exception {
        StatusJSONRenderer renderer = new StatusJSONRenderer();
        // The renderer commits the change, so the status rendered below already holds the updated
        // values.
        renderer.updateStatus(status, json);
        
        JSONObject object = null;
        if (isExtended) {
            object = renderer.toExtendedJSON(status);
        }
        else {
            object = renderer.toSimpleJSON(status);
        }
        
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete() throws Exception {
        status.delete();
        // The commit makes the delete persistent; the response carries no body.
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
}
