/*
 * REST entry point for repositories. GET lists every repository that RepositoryFactory restores,
 * rendered to JSON. POST creates one from a JSON body through RepositoryJSONRenderer, which also
 * stores and commits it. A path segment is resolved to one repository by id or name, with a
 * REPO_VIEW check, and wrapped in RepositoryResource for read, update, delete and trigger access.
 */
package com.torrotix.ubuild.web.rest.repository;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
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

@Path("/repositories")
public class RepositoryCollectionResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositories() throws Exception {
        JSONArray array = new JSONArray();
        RepositoryJSONRenderer renderer = new RepositoryJSONRenderer();

        // Each restored repository is rendered in the order restoreAll returns them. Secure
        // property values are masked by the renderer.
        for(Repository repo : RepositoryFactory.getInstance().restoreAll()) {
            array.put(renderer.toJSON(repo));
        }

        return Response.ok().entity(array).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRepository(JSONObject json) throws Exception {
        RepositoryJSONRenderer renderer = new RepositoryJSONRenderer();
        // The renderer parses, validates, stores and commits the repository. The object rendered
        // back therefore carries its assigned id and location.
        Repository repo =  renderer.createRepository(json);
        JSONObject obj = renderer.toJSON(repo);

        return Response.ok().entity(obj).build();
    }

    @Path("/{id}")
    public RepositoryResource getRepository(@PathParam("id") String repoId) {
        Repository repo = findRepository(repoId);
        // A null repository means no match by name; it is reported as NOT_FOUND.
        if (repo == null) {
            String message = TranslateMessage.translate("RepositoryNotFoundIdError", repoId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        RepositoryResource resource = new RepositoryResource(repo);
        return resource;
    }

    /**
     * Retrieves a repository based on it's name or identifier
     * Note find by identifier first because names could be numbers
     */
    Repository findRepository(String repoIdentifier) {
        Repository repo = null;

        RestUtils utils = new RestUtils();
        // An identifier that converts to an id is looked up only by id and is never retried as a
        // name.
        Long repoId = utils.toId(repoIdentifier);
        try {
            if (repoId != null) {
                repo  = RepositoryFactory.getInstance().restore(repoId);
                // The REPO_VIEW permission is asserted before the repository is handed to any
                // sub-resource.
                Authority.getInstance().assertPermission(repo, UBuildAction.REPO_VIEW);
            }
            else {
                repo  = RepositoryFactory.getInstance().restoreForName(repoIdentifier);
                // A missing name match skips the permission check and returns null for the caller
                // to report.
                if (repo != null) {
                    Authority.getInstance().assertPermission(repo, UBuildAction.REPO_VIEW);
                }
            }
        }
        catch (PersistenceException e) {
            // Storage failures become INTERNAL_SERVER_ERROR, distinct from not found.
            String message = TranslateMessage.translate("RepositoryRestorationForException", repoIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return repo;
    }
}
