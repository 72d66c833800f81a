package com.torrotix.ubuild.web.rest.project.process.report;

import com.torrotix.ubuild.metrics.WorkflowResultSummary;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Handles converting objects related to a process success report into the JSON format.
 * 
 */
public class ProcessSuccessReportJSONRenderer extends BaseJSONRenderer {

    /**
     * Generates JSON from the given workflow result summary.
     * @return a {@code JSONObject} representation
     * @throws JSONException
     */
    public JSONObject toSimpleJSON(WorkflowResultSummary workflowResultSummary) throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "totalCount", workflowResultSummary.getTotalCount());
        put(json, "successCount", workflowResultSummary.getSuccessCount());
        put(json, "successPercent", workflowResultSummary.getSuccessPercent());
        put(json, "avgDuration", workflowResultSummary.getAvgDuration());
        return json;
    }

}
