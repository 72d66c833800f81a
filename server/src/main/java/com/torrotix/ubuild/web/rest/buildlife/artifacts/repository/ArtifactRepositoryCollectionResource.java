/*
 * Exposes the artifact repositories attached to one build life: a GET lists them all as a JSON
 * array, and a sub-resource locator hands off to ArtifactRepositoryResource for a single
 * repository chosen by its UUID. Both paths rebuild the repository list from the build life's
 * properties through ArtifactRepositoryHelper on every request, so nothing is cached between
 * calls, and the list is rendered by ArtifactRepositoryJSONRenderer.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

public class ArtifactRepositoryCollectionResource {
    private final BuildLife buildLife;

    public ArtifactRepositoryCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactRepositories() throws Exception {
        ArtifactRepositoryHelper helper = new ArtifactRepositoryHelper();
        List<ArtifactRepository> repositories = helper.getArtifactRepositories(buildLife);
        ArtifactRepositoryJSONRenderer renderer = new ArtifactRepositoryJSONRenderer();
        JSONArray ret = renderer.artifactRepositoriesToJSON(repositories);
        return Response.ok().entity(ret).build();
    }

    @Path("/{id}")
    public ArtifactRepositoryResource getArtifactRepository(@PathParam("id") String propSheetIdString) throws Exception {
        ArtifactRepositoryResource resource = null;
        try {
            // A string that is not a UUID makes fromString throw IllegalArgumentException, which
            // the catch below turns into the same not-found response; so does a malformed UUID
            // stored in one of the build life's repository properties, since the helper parses
            // those inside this try block.
            UUID propSheetId = UUID.fromString(propSheetIdString);
            ArtifactRepository repository = null;
            ArtifactRepositoryHelper helper = new ArtifactRepositoryHelper();
            List<ArtifactRepository> repositories = helper.getArtifactRepositories(buildLife);
            for (ArtifactRepository artifactRepository : repositories) {
                if (artifactRepository.getId().equals(propSheetId)) {
                    repository = artifactRepository;
                    break;
                }
            }
            if (repository != null) {
                resource = new ArtifactRepositoryResource(repository);
            } else {
                // The message arguments are the requested id and the build life id joined by "|",
                // for example "abc|42", for the translation key to fill in.
                String message = TranslateMessage.translate("ArtifactRepositoryNotFoundOnBuildLifeError", propSheetIdString + "|" + buildLife.getId());
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
            }
        } catch (IllegalArgumentException e) {
            String message = TranslateMessage.translate("ArtifactRepositoryNotFoundOnBuildLifeError", propSheetIdString + "|" + buildLife.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        return resource;
    }
}
