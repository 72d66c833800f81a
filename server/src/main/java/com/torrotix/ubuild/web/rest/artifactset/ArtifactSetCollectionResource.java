/*
 * Serves the /artifactsets REST collection. GET renders every set from
 * ArtifactSetFactory.restoreAll as simple JSON. POST passes the request body to
 * ArtifactSetJSONRenderer, which creates the set and commits it. The /{id} path resolves one set
 * through findArtifactSet and returns an ArtifactSetResource that handles the item-level verbs.
 */
package com.torrotix.ubuild.web.rest.artifactset;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/artifactsets")
public class ArtifactSetCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactSets() 
            throws Exception {
        
        // The array follows the order restoreAll returns; an empty store yields an empty JSON
        // array with status 200.
        JSONArray array = new JSONArray();
        ArtifactSetJSONRenderer renderer = new ArtifactSetJSONRenderer();
        for (ArtifactSet set : ArtifactSetFactory.getInstance().restoreAll()) {
            array.put(renderer.toSimpleJSON(set));
        }
        
        return Response.ok().entity(array).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createArtifactSet(JSONObject json) 
            throws Exception {
        
        ArtifactSetJSONRenderer renderer = new ArtifactSetJSONRenderer();
        // Creation and the commit both happen inside the renderer, so the returned object is
        // rendered from a set that is already committed.
        ArtifactSet set = renderer.createArtifactSet(json);
        JSONObject object = renderer.toSimpleJSON(set);
        return Response.ok().entity(object).build();
    }

    /**
     * With no HTTP verb annotation this is a sub-resource locator: JAX-RS sends the request on to
     * the returned ArtifactSetResource.
     */
    @Path("/{id}") 
    public ArtifactSetResource getArtifactSet(
                @PathParam("id") String artifactSetIdentifier) 
            throws PersistenceException {
        
        ArtifactSet set = findArtifactSet(artifactSetIdentifier);
        // A null result, whether from a null or an unmatched identifier, goes to
        // WebApplicationExceptionFactory with NOT_FOUND and a translated message that names the
        // identifier.
        if (set == null) {
            String message = TranslateMessage.translate("ArtifactSetNotFoundError", artifactSetIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        ArtifactSetResource resource = new ArtifactSetResource(set);
        return resource;
    }

    ArtifactSet findArtifactSet(String artifactSetIdentifier)
            throws PersistenceException {
        
        ArtifactSet result = null;
        
        // A null identifier skips the factory call and returns null.
        if (artifactSetIdentifier != null) {
            Long setId = new RestUtils().toId(artifactSetIdentifier);
            result = ArtifactSetFactory.getInstance().restore(setId);
        }
        
        return result;
    }
}
