/*
 * Represents one artifact repository: a GET renders it through ArtifactRepositoryJSONRenderer, and
 * the "/artifacts" sub-path passes the same repository on to a collection resource that lists or
 * pages its artifacts.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class ArtifactRepositoryResource {
    private final ArtifactRepository repository;

    public ArtifactRepositoryResource(ArtifactRepository repository) {
        this.repository = repository;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactRepository() throws Exception {
        ArtifactRepositoryJSONRenderer renderer = new ArtifactRepositoryJSONRenderer();
        JSONObject json = renderer.artifactRepositoryToJSON(repository);
        return Response.ok().entity(json).build();
    }

    @Path("/artifacts")
    public ArtifactRespositoryArtifactCollectionResource getArtifactsForRepository() throws Exception {
        return new ArtifactRespositoryArtifactCollectionResource(repository);
    }
}
