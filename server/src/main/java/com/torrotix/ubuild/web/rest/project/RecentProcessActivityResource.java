/*
 * Reports a project's recent process activity as one JSON object. Workflow-case summaries for the
 * project id come from the dashboard factory and are rendered into an array, and an overall
 * isComplete flag is true only when every rendered summary reports isComplete.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RecentProcessActivityResource extends BaseJSONRenderer {

    private final Project project;

    public RecentProcessActivityResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getbuildLifeSummary() throws Exception {
        JSONObject recentActivity = new JSONObject();

        // Starts true, so a project with no summaries reports isComplete true with an empty array.
        boolean isComplete = true;
        JSONArray recentActivities = new JSONArray();

        BuildLifeWorkflowCaseSummaryJSONRenderer renderer = new BuildLifeWorkflowCaseSummaryJSONRenderer();
        BuildLifeWorkflowCaseSummary buildLifeSummaries[] = DashboardFactory.getInstance().getBuildLifeWorkflowSummariesForProject(project.getId());
        for (BuildLifeWorkflowCaseSummary buildLifeSummary : buildLifeSummaries) {
            JSONObject json = renderer.buildLifeWorkflowCaseSummaryToJSON(buildLifeSummary);
            recentActivities.put(json);
            // optBoolean returns false when the key is missing or not boolean, so a summary
            // without the flag makes the whole result incomplete.
            if (!json.optBoolean("isComplete")) {
                isComplete = false;
            }
        }

        // put is inherited from BaseJSONRenderer and is used for both entries of the response
        // object.
        put(recentActivity, "isComplete", isComplete);
        put(recentActivity, "recentActivities", recentActivities);

        return Response.ok().entity(recentActivity).build();
    }
}
