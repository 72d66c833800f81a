/*
 * Renders a build workflow summary as JSON in three shapes. A null summary gives an empty object,
 * and a summary with no case id gives only processId and processName. Otherwise the object carries
 * the build life id, status, colors, stamp, timing, requester, and the test, issue and change
 * counts.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildWorkflowSummaryJSONRenderer extends BaseJSONRenderer {
    public JSONObject buildWorkflowSummaryToJSON(BuildWorkflowSummary summary) throws JSONException {
        JSONObject json = new JSONObject();

        DateFormat dateFormatter = DateHelper.getInstance().getShortDateTimeFormat();

        if (summary != null) {
            put(json, "processId", summary.getWorkflowId());
            put(json, "processName", summary.getWorkflowName());
            // Every key below depends on a case, so with no case id these keys are absent from the
            // object rather than written empty.
            if (summary.getCaseId() != null) {
                put(json, "buildLifeId", summary.getBuildLifeId());
                put(json, "status", summary.getStatus().getName());
                put(json, "statusColor", summary.getStatusColor());
                put(json, "statusSecondaryColor", summary.getStatus().getSecondaryColor());
                put(json, "latestStamp", summary.getLatestStamp());
                if (summary.getEndDate() != null) {
                    put(json, "endDate", dateFormatter.format(summary.getEndDate()));
                }
                put(json, "duration", summary.getDuration());
                put(json, "requestSource", summary.getRequestSource());
                // String.valueOf turns the requester into text whatever its type, so a null
                // requester becomes the text null rather than being left out.
                put(json, "requester", String.valueOf(summary.getRequester()));
                put(json, "testsRun", summary.getNumberOfTests());
                put(json, "testsPassed", summary.getNumberOfSuccesses());
                put(json, "issues", summary.getNumberOfIssues());
                put(json, "changes", summary.getNumberOfChanges());
                put(json, "fileChanges", summary.getNumberOfFilesChanged());
            }
        }

        return json;
    }
}
