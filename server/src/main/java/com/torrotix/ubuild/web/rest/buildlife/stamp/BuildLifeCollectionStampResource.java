/*
 * Serves every stamp of the build life given at construction as a JSON array on GET.
 * BuildLifeStampJSONRenderer sets each stamp's shape, and a null stamp array comes out as an empty
 * array.
 */
package com.torrotix.ubuild.web.rest.buildlife.stamp;

import com.torrotix.ubuild.domain.buildlife.BuildLife;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

public class BuildLifeCollectionStampResource {

    private final BuildLife buildLife;

    public BuildLifeCollectionStampResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces({"application/json"})
    public Response getBuildLifeStatuses() throws Exception {
        JSONArray jsonStatuses = new BuildLifeStampJSONRenderer().toJSON(buildLife.getStampArray());
        return Response.ok().entity(jsonStatuses).build();
    }
}
