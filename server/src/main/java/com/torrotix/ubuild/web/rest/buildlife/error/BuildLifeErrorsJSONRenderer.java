/*
 * Turns a WorkflowErrorSummary into nested JSON. The workflow URL, name and log errors sit at the
 * top, followed by a "jobTraceErrors" array with one object per job trace error summary. Each of
 * those objects holds its own URL, name and log errors plus a "stepErrors" array. Step-level
 * output is built by StepTraceErrorSummaryJSONRenderer, so the step JSON shape is set there, not
 * here.
 */
package com.torrotix.ubuild.web.rest.buildlife.error;

import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceErrorSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.StepTraceErrorSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowErrorSummary;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.steptrace.StepTraceErrorSummaryJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeErrorsJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(WorkflowErrorSummary wes) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "workflowUrl", wes.getWorkflowURL());
        put(json, "workflowName", wes.getWorkflowName());
        put(json, "logErrors", wes.getLogErrors());
        JobTraceErrorSummary[] jobTraceErrorSummary = wes.getJobTraceErrorSummaryArray();
        JSONArray jsonJobTraces = new JSONArray();
        // The output array keeps the order of the summary array the workflow summary returns.
        for (JobTraceErrorSummary jobTraceError : jobTraceErrorSummary) {
            JSONObject jsonJobTrace = new JSONObject();
            put(jsonJobTrace, "jobUrl", jobTraceError.getJobURL());
            put(jsonJobTrace, "jobName", jobTraceError.getJobName());
            put(jsonJobTrace, "logErrors", jobTraceError.getLogErrors());
            StepTraceErrorSummary[] stepTraceErrorSummary = jobTraceError.getStepTraceErrorSummaryArray();
            StepTraceErrorSummaryJSONRenderer renderer = new StepTraceErrorSummaryJSONRenderer();
            JSONArray jsonSteps = renderer.stepTraceErrorSummariesToJSON(stepTraceErrorSummary);
            put(jsonJobTrace, "stepErrors", jsonSteps);
            jsonJobTraces.put(jsonJobTrace);
        }
        // The array is attached after the loop, so a zero-length summary array still yields the
        // key with an empty array.
        put(json, "jobTraceErrors", jsonJobTraces);
        return json;
    }
}
