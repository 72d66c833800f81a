/*
 * Handles GET, PUT and DELETE on one artifact set, which the collection's locator already
 * resolved. Each method acts on the set captured at construction. GET and PUT answer with the
 * renderer's simple JSON, and PUT and DELETE commit the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.artifactset;

import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class ArtifactSetResource {

    private final ArtifactSet set;
    
    public ArtifactSetResource(ArtifactSet set) {
        this.set = set;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactSet()
            throws Exception {

        JSONObject json = new ArtifactSetJSONRenderer().toSimpleJSON(set);
        return Response.ok().entity(json).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateArtifactSet(JSONObject json)
            throws Exception {

        ArtifactSetJSONRenderer renderer = new ArtifactSetJSONRenderer();
        renderer.updateArtifactSet(set, json);
        // Rendering after updateArtifactSet makes the response show the new name, description and
        // flag.
        JSONObject object = renderer.toSimpleJSON(set);
        return Response.ok().entity(object).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteArtifactSet() 
            throws Exception {
        
        set.delete();
        // The delete is persisted by this commit, and the response carries no body.
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
}
