package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.ubuild.domain.buildlife.BuildLife;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

/**
 * Handles one named artifact set on a build life; the name is also the path prefix used to pick
 * that set's files.
 */
public class ArtifactSetResource {
    
    private final BuildLife buildLife;
    private final String artifactSet;
    
    
    public ArtifactSetResource(BuildLife buildLife, String artifactSet) {
        this.buildLife = buildLife;
        this.artifactSet = artifactSet;
    }
    
    /**
     * This resource handles the request for an artifact set.
     * 
     * For e.g. When a GET request is made at URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-FooBar
     * 
     * Response: {
     *              "name":"1-FooBar",
     *              "artifacts": [
     *                  { 
     *                      "path":"bin/admin/activemq.xml",
     *                      "size":219,
     *                      "hashes": [...],
     *                      "lastModified": ...
     *                  },...
     *              ]
     *           }
     * 
     * @return The {@link Response} with entity being the JSON representation of the artifact set. 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactSet() throws Exception {
        ArtifactSetJSONRenderer renderer = new ArtifactSetJSONRenderer();
        // The renderer closes the repository after reading it.
        JSONObject json = renderer.artifactSetToJSON(artifactSet, buildLife.getCodestationRepository());
        return Response.ok().entity(json).build();
    }

    /**
     * This resource handles the request for an artifact(s).
     * 
     * For e.g. When a GET request is made at URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-FooBar/artifacts
     * 
     * @return  The resource handler for the artifacts.
     */
    @Path("/artifacts")
    public ArtifactsCollectionResource getArtifacts() throws Exception {
        // The name is passed on unchecked; the parent locator already answers 404 for unknown set
        // names.
        return new ArtifactsCollectionResource(artifactSet, buildLife);
    }
}
