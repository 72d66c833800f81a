/*
 * Renders a dashboard status summary as flat JSON. It returns null, not an empty object, when the
 * summary has no build life id, so callers must handle a null result.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.dashboard.StatusSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StatusSummaryJSONRenderer extends BaseJSONRenderer {

    public JSONObject statusSummaryToJSON(StatusSummary statusSummary) throws JSONException {
        JSONObject json = null;
        if (statusSummary.getBuildLifeId() != null) {
            json = new JSONObject();
            // The short date-time format comes from the shared DateHelper and is used only when an
            // assigned date exists.
            DateFormat dateFormatter = DateHelper.getInstance().getShortDateTimeFormat();

            put(json, "jobTraceId", statusSummary.getJobTraceId());
            put(json, "buildLifeId", statusSummary.getBuildLifeId());
            put(json, "workflowId", statusSummary.getWorkflowId());
            put(json, "projectId", statusSummary.getProjectId());
            put(json, "statusId", statusSummary.getStatusId());
            put(json, "statusColor", statusSummary.getStatusColor());
            put(json, "statusName", statusSummary.getStatusName());
            put(json, "workflowName", statusSummary.getWorkflowName());
            put(json, "latestStamp", statusSummary.getLatestStamp());
            // When the summary has no assigned date, the dateAssigned key is left out entirely
            // rather than written as null.
            if (statusSummary.getDateAssigned() != null) {
                put(json, "dateAssigned", dateFormatter.format(statusSummary.getDateAssigned()));
            }
        }

        return json;
    }
}
