/*
 * Exposes the statuses of one build life as a JAX-RS subresource. GET renders every status through
 * BuildLifeStatusJSONRenderer. POST parses the JSON body with the same renderer, adds the new
 * status to the build life, commits the current unit of work and answers 201 Created with the new
 * status as the body. Both handlers act on the build life passed to the constructor, which is the
 * only state the class holds.
 */
package com.torrotix.ubuild.web.rest.buildlife.status;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.buildlife.BuildLifeResource;
import com.torrotix.ubuild.web.rest.project.process.buildlife.BuildLifeCollectionResource;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeCollectionStatusResource {

    private final BuildLife buildLife;


    public BuildLifeCollectionStatusResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }


    @GET
    @Produces("application/json")
    public Response getBuildLifeStatuses() throws Exception {
        // A null status array gives an empty JSON array rather than an error, because the array
        // overload of toJSON skips a null input.
        JSONArray jsonStatuses = new BuildLifeStatusJSONRenderer().toJSON(buildLife.getStatusArray());
        return Response.ok().entity(jsonStatuses).build();
    }


    @POST
    @Consumes("application/json")
    public Response createBuildLifeStatus(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        BuildLifeStatusJSONRenderer renderer = new BuildLifeStatusJSONRenderer();
        BuildLifeStatus buildLifeStatus = renderer.toObject(buildLife, json);
        buildLife.addStatus(buildLifeStatus);
        // The addStatus change is committed here, before the Location URI and the response entity
        // are built.
        UnitOfWork.getCurrent().commit();
        // The URI is built from the path templates of getBuildLife and getBuildLifeStatuses, with
        // the build life id filling the template variable. It points at the status collection, not
        // at the single status just created.
        URI uri = uriInfo.getBaseUriBuilder()
            .path(BuildLifeCollectionResource.class, "getBuildLife")
            .path(BuildLifeResource.class, "getBuildLifeStatuses")
            .build(buildLife.getId());
        JSONObject createdJSON = renderer.toJSON(buildLifeStatus);
        return Response.created(uri).entity(createdJSON).build();
    }
}
