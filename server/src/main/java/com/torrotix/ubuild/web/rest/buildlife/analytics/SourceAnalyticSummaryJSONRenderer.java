/*
 * Renders single analytic summary entries as JSON with name, description, severity, count and url,
 * and wraps lists of them in a records object for the summaries endpoint. toJSON and toSimpleJSON
 * produce the same object, so every output path shares those five keys.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummary;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticSummaryJSONRenderer extends BaseJSONRenderer {
    JSONObject toSimpleJSON(SourceAnalyticSummary summary) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "name", summary.getName());
        put(json, "description", summary.getDescription());
        put(json, "severity", summary.getSeverity());
        // This count is the summary's own value. It differs from the report-level count, which is
        // the number of summaries.
        put(json, "count", summary.getCount());
        put(json, "url", summary.getUrlLink());

        return json;
    }

    JSONObject toJSON(SourceAnalyticSummary summaries) throws JSONException {
        JSONObject json = toSimpleJSON(summaries);

        return json;
    }

    JSONObject toRecordsJSON(List<SourceAnalyticSummary> summaries, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = toJSONArray(summaries);

        // Integer.MIN_VALUE means no total. Two summaries with a count of 2 give totalRecords 2
        // and two records, while MIN_VALUE would leave only the records array.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    public JSONArray toJSONArray(List<SourceAnalyticSummary> findings) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticSummary finding : findings) {
            array.put(toJSON(finding));
        }
        return array;
    }
}
