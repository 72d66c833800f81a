/*
 * Serves one project's latest build workflow summary for each profile as a JSON array. The
 * summaries are restored by the project's id and rendered one element per summary, in the order
 * the factory returns them.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class LatestBuildsResource {
    private final Project project;

    public LatestBuildsResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestBuilds() throws Exception {
        JSONArray latestBuildsArray = new JSONArray();
        BuildWorkflowSummary[] buildWorkflowSummaries =
            BuildWorkflowSummaryFactory.getInstance().restoreLatestBuildWorkflowSummaryForEachProfileOfProject(project.getId());

        BuildWorkflowSummaryJSONRenderer renderer = new BuildWorkflowSummaryJSONRenderer();

        JSONObject json;
        // A null summary still adds an element, since the renderer returns an empty object for it.
        // An empty factory result gives an empty array with status 200.
        for (BuildWorkflowSummary buildWorkflowSummary : buildWorkflowSummaries) {
            json = renderer.buildWorkflowSummaryToJSON(buildWorkflowSummary);
            latestBuildsArray.put(json);
        }
        return Response.ok().entity(latestBuildsArray).build();
    }
}
