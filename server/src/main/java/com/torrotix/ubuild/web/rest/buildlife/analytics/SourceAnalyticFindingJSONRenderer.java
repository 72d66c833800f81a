/*
 * Turns source analytic findings into JSON objects, into arrays, and into a wrapper holding a
 * records list. toJSON returns exactly the simple form, so every output path carries the same
 * eight keys.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticFindingJSONRenderer extends BaseJSONRenderer {
    JSONObject toSimpleJSON(SourceAnalyticFinding finding) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", finding.getId());
        put(json, "description", finding.getDescription());
        put(json, "file", finding.getFile());
        put(json, "line", finding.getLineNumber());
        put(json, "name", finding.getName());
        put(json, "severity", finding.getSeverity());
        put(json, "status", finding.getStatus());
        put(json, "url", finding.getUrlLink());

        return json;
    }

    JSONObject toJSON(SourceAnalyticFinding finding) throws JSONException {
        JSONObject json = toSimpleJSON(finding);

        return json;
    }

    JSONObject toRecordsJSON(List<SourceAnalyticFinding> findings, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = toJSONArray(findings);

        // Integer.MIN_VALUE is the sentinel for an unknown total: it leaves out "totalRecords" and
        // keeps only "records". With three findings and a count of 3, the result holds
        // totalRecords 3 and a records array of three objects.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    public JSONArray toJSONArray(List<SourceAnalyticFinding> findings) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceAnalyticFinding finding : findings) {
            array.put(toJSON(finding));
        }
        return array;
    }
}
