package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads repositories as JSON. GET /repositories/{id} answers {@code id} and
 * {@code latestChangeSet} (the latest change set's id, absent while there is none);
 * GET /repositories/{id}/change-sets/{changeSetId} answers a change set ({@code id},
 * {@code repositoryId} and its stored form), where the id "latest" means the latest one. Both
 * answer 404 when there is no such repository or change set. A change set's id is the text form
 * of its hash.
 */
@Path("/repositories/{id}")
@Produces("application/json")
public class RepositoryResource {

    private static final Logger log = Logger.getLogger(RepositoryResource.class);

    @Context ServletContext context;

    @GET
    public Response getRepository(@PathParam("id") String id) {
        try {
            Repository repository = openRepository(id);
            if (repository == null) {
                return ResourceHelper.createNotFoundResponse();
            }
            try {
                ChangeSet latest = repository.getLatestChangeSet();
                JSONObject json = new JSONObject().put("id", id)
                        .putOpt("latestChangeSet", latest == null ? null : latest.getHash().toString());
                return ResourceHelper.createOkResponse(json.toString());
            }
            finally {
                repository.close();
            }
        }
        catch (Exception e) {
            log.error("Failure reading repository " + id, e);
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }

    @GET
    @Path("/change-sets/{changeSetId}")
    public Response getChangeSet(@PathParam("id") String id, @PathParam("changeSetId") String changeSetId) {
        try {
            Repository repository = openRepository(id);
            if (repository == null) {
                return ResourceHelper.createNotFoundResponse();
            }
            try {
                Hash hash = null;
                if (!"latest".equals(changeSetId)) {
                    try {
                        hash = Hash.hashForString(changeSetId);
                    }
                    catch (IllegalArgumentException e) {
                        return ResourceHelper.createNotFoundResponse();
                    }
                }
                ChangeSet changeSet = hash == null ? repository.getLatestChangeSet()
                        : repository.getChangeSetByHash(hash);
                if (changeSet == null) {
                    return ResourceHelper.createNotFoundResponse();
                }
                JSONObject json = changeSet.toJSON();
                json.put("id", changeSet.getHash().toString());
                json.put("repositoryId", id);
                return ResourceHelper.createOkResponse(json.toString());
            }
            finally {
                repository.close();
            }
        }
        catch (Exception e) {
            log.error("Failure reading change set " + changeSetId + " of repository " + id, e);
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }

    /**
     * @return the repository, or null when there is none with this id.
     */
    private Repository openRepository(String id) {
        RepositoryFactory repositoryFactory =
            (RepositoryFactory) context.getAttribute(RepositoryFactory.class.getName());
        try {
            return repositoryFactory.getRepository(UUID.fromString(id));
        }
        catch (IOException e) {
            return null;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
