/*
 * Serves one codestation project as JSON and hands its build-lives sub-path to a build-life
 * collection resource bound to the same project. CodestationProjectCollectionResource.getProject
 * builds it after restoring the project by id or name and checking view permission.
 */
package com.torrotix.ubuild.web.rest.codestation;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.web.rest.codestation.buildlife.CodestationBuildLifeCollectionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class CodestationProjectResource {
    
    private final CodestationProject project;

    public CodestationProjectResource(CodestationProject project) {
        this.project = project;
    }

    /**
     * GET returns the same simple JSON form that the collection listing uses for each project,
     * rendered fresh on each request.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjects() throws Exception {
        // render the codestation project as a json object
        JSONObject json = new CodestationProjectJSONRenderer().toSimpleJSON(project);
        // build the 'ok' response with the json object
        return Response.ok().entity(json).build();
    }

    /**
     * Sub-resource locator with no HTTP method, so all requests under build-lives are handled with
     * this project as their scope.
     */
    @Path("/build-lives")
    public CodestationBuildLifeCollectionResource getBuildConfig() {
        return new CodestationBuildLifeCollectionResource(project);
    }
}
