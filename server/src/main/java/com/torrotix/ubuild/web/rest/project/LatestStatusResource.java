/*
 * Serves one project's most recent status summary for each status as a JSON array, taking the
 * summaries from the dashboard factory and rendering each one.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.StatusSummary;
import com.torrotix.ubuild.domain.project.Project;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class LatestStatusResource {
    private final Project project;

    public LatestStatusResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestStatus() throws Exception {
        JSONArray latestStatusArray = new JSONArray();

        StatusSummary[] statusSummaries = DashboardFactory.getInstance().getMostRecentSummaryForEachStatus(this.project);
        StatusSummaryJSONRenderer renderer = new StatusSummaryJSONRenderer();

        for (StatusSummary statusSummary : statusSummaries) {
            // Summaries whose status name is exactly Archived are dropped. The comparison is
            // case-sensitive, and a null name passes through to rendering.
            if (!"Archived".equals(statusSummary.getStatusName())) {
                JSONObject json = renderer.statusSummaryToJSON(statusSummary);
                // A null rendering is skipped, so the array can hold fewer entries than there are
                // non-archived statuses.
                if (json != null) {
                    latestStatusArray.put(json);
                }
            }
        }

        return Response.ok().entity(latestStatusArray).build();
    }
}
