/*
 * Sub-resource for a single stored build request, created by ProcessRequestCollectionResource. Its
 * GET renders the request with BuildRequestJSONRenderer, using the extended form (status colors,
 * labelled properties, merge details, job trace) when the extended flag was set and the simple
 * form otherwise.
 */
package com.torrotix.ubuild.web.rest.request;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class ProcessRequestResource {
    
    private final BuildRequest processRequest;
    private final boolean extended; 
    
    public ProcessRequestResource(BuildRequest processRequest, boolean extended) {
        this.processRequest = processRequest;
        this.extended = extended; 
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildRequest() throws Exception {
        // This empty object is always replaced by one of the two branches below.
        JSONObject json = new JSONObject();
        if(extended) {
            json = new BuildRequestJSONRenderer().toExtendedJSON(processRequest);
        }
        else {
            json = new BuildRequestJSONRenderer().toSimpleJSON(processRequest);
        }
        return Response.ok().entity(json).build();
    }
}
