/*
 * Exposes a build life's labels. GET returns them as a JSON array. POST attaches a label described
 * by a JSON body, commits the current unit of work, and answers 201 Created with the new label's
 * JSON. Both paths use BuildLifeLabelJSONRenderer to read and write the JSON.
 */
package com.torrotix.ubuild.web.rest.buildlife.label;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLabel;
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

public class BuildLifeCollectionLabelResource {

    private final BuildLife buildLife;

    public BuildLifeCollectionLabelResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces("application/json")
    public Response getBuildLifeLabels() throws Exception {
        JSONArray jsonLabels = new BuildLifeLabelJSONRenderer().toJSON(buildLife.getLabelArray());
        return Response.ok().entity(jsonLabels).build();
    }

    @POST
    @Consumes("application/json")
    public Response createBuildLifeLabel(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        BuildLifeLabelJSONRenderer renderer = new BuildLifeLabelJSONRenderer();
        BuildLifeLabel buildLifeLabel = renderer.createBuildLifeLabel(buildLife, json);
        // The commit comes before the URI and response are built, so the label link is saved
        // before the client sees Created. If the commit throws, no 201 is sent.
        UnitOfWork.getCurrent().commit();

        // The URI joins the paths of BuildLifeCollectionResource.getBuildLife and
        // BuildLifeResource.getBuildLifeLabels, with the build life id filling the template, so it
        // names this build life's label collection path.
        URI uri = uriInfo.getBaseUriBuilder()
                .path(BuildLifeCollectionResource.class, "getBuildLife")
                .path(BuildLifeResource.class, "getBuildLifeLabels")
                .build(buildLife.getId());

        JSONObject createdJSON = renderer.toJSON(buildLifeLabel);
        return Response.created(uri).entity(createdJSON).build();
    }

}
