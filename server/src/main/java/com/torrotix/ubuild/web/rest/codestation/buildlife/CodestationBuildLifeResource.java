/*
 * Serves a single build life, which the collection resource chose by id, by stamp or as the latest
 * match. It returns the full JSON from CodestationBuildLifeJSONRenderer.toJSON.
 */
package com.torrotix.ubuild.web.rest.codestation.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class CodestationBuildLifeResource {
    
    private final CodestationBuildLife buildLife;

    public CodestationBuildLifeResource(CodestationBuildLife buildLife) {
        this.buildLife = buildLife;
    }

    /**
     * The full form adds the owning project's id and the property list to the short fields.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLife() throws Exception {
        // render the build life
        JSONObject json = new CodestationBuildLifeJSONRenderer().toJSON(buildLife);
        // build the 'ok' response with the json object
        return Response.ok().entity(json).build();
    }
}
