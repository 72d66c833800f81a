/*
 * Wraps one resolved repository for read, update and delete, and leads on to its trigger.
 * Rendering and updates go through RepositoryJSONRenderer. Both update and delete commit the
 * current UnitOfWork before responding.
 */
package com.torrotix.ubuild.web.rest.repository;

import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.repository.trigger.RepositoryTriggerResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class RepositoryResource {

    private final Repository repository;

    public RepositoryResource(Repository repo) {
        repository = repo;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepository() throws Exception {
        JSONObject json = new RepositoryJSONRenderer().toJSON(repository);
        return Response.ok().entity(json).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRepository(JSONObject json) throws Exception {
        RepositoryJSONRenderer renderer = new RepositoryJSONRenderer();
        // The renderer stores and commits the changes. The same repository object is then
        // rendered, so the response reflects the updated state.
        renderer.updateRepository(repository, json);

        JSONObject object = renderer.toJSON(repository);

        return Response.ok().entity(object).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepository() throws Exception {
        // Delete takes effect only once the current unit of work is committed; the response
        // carries no body.
        repository.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }

    /**
     * The trigger sub-resource works on this same repository instance.
     */
    @Path("/trigger")
    public RepositoryTriggerResource getRepositoryTrigger() {
        return new RepositoryTriggerResource(repository);
    }
}
