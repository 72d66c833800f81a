/*
 * Returns one artifact from a repository's artifact list as JSON, choosing the first entry whose
 * "path" string equals the path supplied at construction; the repository and path are fixed per
 * instance, and the single GET handler does the lookup on each request.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactRepositoryArtifactResource {
    private final ArtifactRepository repository;
    private final String path;

    public ArtifactRepositoryArtifactResource(ArtifactRepository repository, String path) {
        this.repository = repository;
        this.path = path;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifact() throws Exception {
        JSONArray artifacts = repository.getArtifacts();
        JSONObject json = new JSONObject();
        // A linear scan over the whole list; the break keeps the first match when several entries
        // share a path, and when nothing matches the initial empty object is sent back with 200 OK
        // rather than an error status.
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.getJSONObject(i);
            String artifactPath = artifact.getString("path");
            if (path.equals(artifactPath)) {
                json = artifact;
                break;
            }
        }
        return Response.ok().entity(json).build();
    }
}
