/*
 * Turns one build life's workflow case summary into a flat JSON object for REST responses, copying
 * its ids, workflow name, stamp, status colors and name, duration and completion flag through the
 * inherited put helper. The end date is written as short date-time text only when it is present,
 * so clients must treat endDate as optional.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeWorkflowCaseSummaryJSONRenderer extends BaseJSONRenderer {

    public BuildLifeWorkflowCaseSummaryJSONRenderer() {
        super();
    }

    /**
     * The summary must be non-null, because there is no guard and its first getter is called at
     * once. The workflow id and name are published under the keys processId and processName.
     */
    public JSONObject buildLifeWorkflowCaseSummaryToJSON(BuildLifeWorkflowCaseSummary buildLifeSummary)
    throws JSONException{
        JSONObject json = new JSONObject();
        DateFormat dateFormatter = DateHelper.getInstance().getShortDateTimeFormat();

        put(json, "buildLifeId", buildLifeSummary.getBuildLifeId());
        put(json, "processId", buildLifeSummary.getWorkflowId());
        put(json, "processName", buildLifeSummary.getWorkflowName());
        put(json, "latestStamp", buildLifeSummary.getLatestStamp());
        put(json, "statusColor", buildLifeSummary.getStatusColor());
        put(json, "statusSecondaryColor",
                buildLifeSummary.getStatus().getSecondaryColor());
        put(json, "statusName", buildLifeSummary.getStatus().getName());
        if (buildLifeSummary.getEndDate() != null) {
            put(json, "endDate", dateFormatter.format(buildLifeSummary.getEndDate()));
        }
        put(json, "duration", buildLifeSummary.getDuration());
        put(json, "isComplete", buildLifeSummary.getStatus().isDone());


        return json;
    }
}
