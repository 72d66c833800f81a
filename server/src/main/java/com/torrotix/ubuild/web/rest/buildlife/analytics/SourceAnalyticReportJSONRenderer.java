/*
 * Renders source analytic reports at two depths. The simple form holds identity, a count and a
 * location link; the full form adds every finding through SourceAnalyticFindingJSONRenderer. The
 * collection listing puts the simple form inside a records wrapper, and the single-report resource
 * uses the full form.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticReportJSONRenderer extends BaseJSONRenderer {
    JSONObject toSimpleJSON(SourceAnalyticReport report) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", report.getId());
        json.put("name", report.getReportName());
        json.put("type", report.getType());
        json.put("buildLifeId", report.getBuildLifeId());
        put(json, "url", report.getUrlLink());
        // count comes from the report's stored finding count, not from the length of the findings
        // array that the full form renders.
        json.put("count", report.getFindingCount());
        // Builds the REST path to this report from its build life id and report id. For example,
        // build life 42 and report 7 give /rest2/build-lives/42/analytics/7, the route the
        // collection's /{id} locator serves.
        json.put("location", "/rest2" + "/build-lives/" + report.getBuildLifeId() + "/analytics/" + report.getId());

        return json;
    }

    JSONObject toJSON(SourceAnalyticReport report) throws JSONException {
        JSONObject json = toSimpleJSON(report);

        SourceAnalyticFindingJSONRenderer findingRenderer = new SourceAnalyticFindingJSONRenderer();
        JSONArray jsonFindings = new JSONArray();

        for (SourceAnalyticFinding finding : report.getFindings()) {
            jsonFindings.put(findingRenderer.toJSON(finding));
        }
        json.put("findings", jsonFindings);

        return json;
    }

    JSONObject toSimpleRecordsJSON(List<SourceAnalyticReport> reports, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = toSimpleJSONArray(reports);

        // Uses the same Integer.MIN_VALUE sentinel as the finding renderer; it drops totalRecords
        // and keeps the records.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    public JSONArray toSimpleJSONArray(List<SourceAnalyticReport> reports) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticReport report : reports) {
            array.put(toSimpleJSON(report));
        }
        return array;
    }

    public JSONArray toJSONArray(List<SourceAnalyticReport> reports) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticReport report : reports) {
            array.put(toJSON(report));
        }
        return array;
    }
}
