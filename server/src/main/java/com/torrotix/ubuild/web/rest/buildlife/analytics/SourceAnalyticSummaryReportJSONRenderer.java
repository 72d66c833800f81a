/*
 * Renders analytic summary reports either as a simple object with identity, a count and a location
 * link, or as a full object that adds each summary through SourceAnalyticSummaryJSONRenderer. The
 * listing endpoint wraps simple objects in a records object, and the single-report resource uses
 * the full form.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummary;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticSummaryReportJSONRenderer extends BaseJSONRenderer {
    JSONObject toSimpleJSON(SourceAnalyticSummaryReport report) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", report.getId());
        json.put("name", report.getReportName());
        json.put("type", report.getType());
        json.put("buildLifeId", report.getBuildLifeId());
        put(json, "url", report.getUrlLink());
        // Unlike analytic reports, this count is derived: it is the length of the summaries array.
        // A report with four summaries shows count 4 and four entries in the full form.
        json.put("count", report.getSummaries().length);
        // The location ends with the report name, not its id, to match the collection locator,
        // which finds summary reports by name. Build life 42 and name X give
        // /rest2/build-lives/42/analyticSummaries/X.
        json.put("location", "/rest2" + "/build-lives/" + report.getBuildLifeId() + "/analyticSummaries/" + report.getReportName());

        return json;
    }

    JSONObject toJSON(SourceAnalyticSummaryReport report) throws JSONException {
        JSONObject json = toSimpleJSON(report);

        SourceAnalyticSummaryJSONRenderer summaryRenderer = new SourceAnalyticSummaryJSONRenderer();
        JSONArray jsonFindings = new JSONArray();

        for (SourceAnalyticSummary summary : report.getSummaries()) {
            jsonFindings.put(summaryRenderer.toJSON(summary));
        }
        // The summaries go under the key "findings", the same key the analytic report form uses
        // for its findings.
        json.put("findings", jsonFindings);

        return json;
    }

    JSONObject toSimpleRecordsJSON(List<SourceAnalyticSummaryReport> reports, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = toSimpleJSONArray(reports);

        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    public JSONArray toSimpleJSONArray(List<SourceAnalyticSummaryReport> reports) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticSummaryReport report : reports) {
            array.put(toSimpleJSON(report));
        }
        return array;
    }

    public JSONArray toJSONArray(List<SourceAnalyticSummaryReport> reports) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticSummaryReport report : reports) {
            array.put(toJSON(report));
        }
        return array;
    }
}
