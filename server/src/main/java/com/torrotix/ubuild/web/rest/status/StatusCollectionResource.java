/*
 * Serves the /statuses REST collection: GET lists every restored Status as JSON, POST builds a new
 * one from a JSON body through StatusJSONRenderer, and the /{id} sub-resource locator resolves one
 * status and hands it to a StatusResource. Each entry point calls assertPermission first, so the
 * SYSTEM_TAB check runs before any status is read or written. The extended query parameter chooses
 * between the simple and extended JSON forms, and StatusResource parses it again for the
 * sub-resource.
 */
package com.torrotix.ubuild.web.rest.status;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful representation of the Status collection.
 */
@Path("/statuses")
public class StatusCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatuses(@Context UriInfo uriInfo) throws Exception {
        assertPermission();
        
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String extendedStr = queryParams.getFirst("extended");
        // Boolean.valueOf yields true only for a case-insensitive "true"; a missing parameter
        // gives null and so false, and ?extended=yes also renders the simple form.
        boolean isExtended = Boolean.valueOf(extendedStr);
        
        JSONArray array = new JSONArray();
        StatusJSONRenderer renderer = new StatusJSONRenderer();
        Status[] statusArray = StatusFactory.getInstance().restoreAll();
        for (Status status : statusArray) {
            if (isExtended) {
                // The extended form adds cleanup settings read from the default CleanupConfig,
                // looked up again for each status in the loop.
                array.put(renderer.toExtendedJSON(status));
            }
            else {
                array.put(renderer.toSimpleJSON(status));
            }
        }
        
        return Response.ok().entity(array).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createStatus(JSONObject json, @Context UriInfo uriInfo) throws Exception {
        assertPermission();
        
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String extendedStr = queryParams.getFirst("extended");
        boolean isExtended = Boolean.valueOf(extendedStr);
        
        StatusJSONRenderer renderer = new StatusJSONRenderer();
        // The renderer stores and commits both the status and its cleanup settings before
        // returning, so the response is built from persisted data.
        Status status = renderer.createStatus(json);
        
        JSONObject object = null;
        if (isExtended) {
            object = renderer.toExtendedJSON(status);
        }
        else {
            object = renderer.toSimpleJSON(status);
        }
        
        return Response.ok().entity(object).build();
    }

    @Path("/{id}")
    public StatusResource getStatus(@PathParam("id") String statusIdentifier, @Context UriInfo uriInfo) {
        assertPermission();
        
        // The identifier may be a numeric id or a status name; findStatus decides which lookup to
        // use.
        Status status = findStatus(statusIdentifier);
        if (status == null) {
            String message = TranslateMessage.translate("StatusNotFoundError", statusIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // The UriInfo is passed on so the sub-resource can read its own extended flag.
        StatusResource resource = new StatusResource(status, uriInfo);
        
        return resource;
    }
    
    Status findStatus(String statusIdentifier) {
        Status status = null;
        
        RestUtils utils = new RestUtils();
        // A non-null id restores by id; a null result from toId means the text is looked up as a
        // status name instead.
        Long statusId = utils.toId(statusIdentifier);

        try {
            if (statusId != null) {
                status = StatusFactory.getInstance().restore(statusId);
            }
            else {
                status = StatusFactory.getInstance().restoreForName(statusIdentifier);
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("StatusRestorationError", statusIdentifier);
            // A storage failure is reported as a 500 text response, while a plain null result is
            // left for getStatus to turn into a 404.
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }

        return status;
    }

    private void assertPermission() throws AuthorizationRuntimeException {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
}
