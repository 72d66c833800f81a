/*
 * Turns step trace error summaries into JSON for the REST layer. toJSON copies one summary's step
 * name, output errors, error errors and their two URLs into an object with five keys.
 * stepTraceErrorSummariesToJSON runs toJSON over an array and keeps the input order.
 */
package com.torrotix.ubuild.web.rest.jobtrace.steptrace;

import com.torrotix.ubuild.runtime.scripting.helpers.StepTraceErrorSummary;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StepTraceErrorSummaryJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(StepTraceErrorSummary summary) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "stepName", summary.getStepName());
        put(json, "outputErrors", summary.getOutputErrors());
        put(json, "outputUrl", summary.getOutputURL());
        put(json, "errorErrors", summary.getErrorErrors());
        put(json, "errorUrl", summary.getErrorURL());

        return json;
    }

    /**
     * A null or empty array yields an empty JSONArray, never null, so callers get a value they can
     * serialise either way.
     */
    public JSONArray stepTraceErrorSummariesToJSON(StepTraceErrorSummary[] stepErrors) throws JSONException {
        JSONArray stepErrorSummariesJson = new JSONArray();

        if (stepErrors != null && stepErrors.length > 0) {

            for (StepTraceErrorSummary stepError : stepErrors) {

                JSONObject stepErrorJson = toJSON(stepError);

                stepErrorSummariesJson.put(stepErrorJson);
            }
        }

        return stepErrorSummariesJson;
    }

}
