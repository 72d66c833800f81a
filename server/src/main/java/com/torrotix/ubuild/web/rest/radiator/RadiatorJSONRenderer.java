/*
 * Builds JSON for the build radiator. generateJSON walks the summary holders and stores an object
 * on each one, holding its name, its id, its latest build rendered by
 * BuildWorkflowSummaryJSONRenderer and an array of its current builds. The resource later reads
 * that object back from the holder and decorates it. currentActivityToJSON renders each
 * current-activity summary, and getClaim reads a claim's user and reason from a request body.
 */
package com.torrotix.ubuild.web.rest.radiator;

import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.radiator.Claim;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.project.BuildWorkflowSummaryJSONRenderer;
import com.torrotix.ubuild.web.rest.radiator.util.RadiatorBuildSummaryHolder;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RadiatorJSONRenderer extends BaseJSONRenderer {

    /**
     * Package-private and returns nothing: the results live only on the holders, so callers must
     * read holder.getJSON() after this call.
     */
    void generateJSON(List<RadiatorBuildSummaryHolder> summaryHolders) throws Exception {
        // Serialize each holder and store the resulting JSON on the holder itself
        for (RadiatorBuildSummaryHolder holder : summaryHolders) {
            JSONObject json = new JSONObject();

            BuildWorkflowSummaryJSONRenderer summaryRenderer = new BuildWorkflowSummaryJSONRenderer();
            BuildWorkflowSummary summary = holder.getLatestBuild();
            JSONObject processActivityJson = summaryRenderer.buildWorkflowSummaryToJSON(summary);

            // Current builds are rendered through this class's own currentActivityToJSON rather
            // than the summary renderer used for the latest build.
            JSONArray currentBuildsJson = currentActivityToJSON(holder.getCurrentBuilds());

            put(json, "name", holder.getName());
            put(json, "id", holder.getId());
            put(json, "latestBuild", processActivityJson);
            put(json, "currentBuilds", currentBuildsJson);

            holder.setJSON(json);
        }
    }

    /**
     * Each summary becomes one object in list order; request, project and process fields are
     * always written, and the process fields come from the summary's workflow id and name.
     */
    public JSONArray currentActivityToJSON(List<CurrentActivitySummary> summaries) throws Exception {
        JSONArray array = new JSONArray();

        for (CurrentActivitySummary summary : summaries) {
            JSONObject json = new JSONObject();
            put(json, "requestId", summary.getRequestId());
            put(json, "requestSource", summary.getRequestSource());
            put(json, "requestStatus", summary.getRequestStatus());
            put(json, "requestContextId", summary.getRequestContextId());

            put(json, "projectId", summary.getProjectId());
            put(json, "project", summary.getProjectName());

            put(json, "processId", summary.getWorkflowId());
            put(json, "process", summary.getWorkflowName());

            // Build-specific fields (build life id, latest stamp, start date) are written only
            // when the activity has a case id; otherwise the object carries just the request,
            // project and process fields.
            if (summary.getCaseId() != null) {
                put(json, "buildLifeId", summary.getBuildLifeId());
                put(json, "latestStamp", summary.getLatestStampValue());
                put(json, "startDate", formatDate(summary.getStartDate()));
            }
            array.put(json);
        }

        return array;
    }

    /**
     * The user is read with the required getter and the reason with the optional one, so a body
     * without a reason still yields a Claim.
     */
    public Claim getClaim(JSONObject json) throws Exception {
        String user = getJSONString(json, "user");
        String reason = optJSONString(json, "reason");
        return new Claim(user, reason);
    }

    /**
     * A null date becomes an empty string instead of the key being dropped; non-null dates use the
     * long date-time format from DateHelper.
     */
    private String formatDate(Date date) {
        DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
        return date == null ? "" : formatter.format(date);
    }
}
