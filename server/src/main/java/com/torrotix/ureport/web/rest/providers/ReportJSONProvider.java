package com.torrotix.ureport.web.rest.providers;

import com.torrotix.ureport.Report;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converts between saved reports and their JSON: id, name, description, query (the query JSON
 * that QueryResource runs) and outputConfig (how to show the result).
 */
public class ReportJSONProvider {

    public JSONObject toJSON(Report report) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", report.getId());
        json.put("name", report.getName());
        json.putOpt("description", report.getDescription());
        json.putOpt("query", report.getQueryJson() == null ? null : new JSONObject(report.getQueryJson()));
        json.putOpt("outputConfig", report.getOutputConfigJson() == null ? null
                : new JSONObject(report.getOutputConfigJson()));
        return json;
    }

    /**
     * Sets the report's name, description, query and output configuration from the JSON; a
     * member the JSON lacks is left as it is.
     */
    public void fromJSON(JSONObject json, Report report) {
        if (json.has("name")) {
            report.setName(json.optString("name"));
        }
        if (json.has("description")) {
            report.setDescription(json.optString("description"));
        }
        if (json.has("query")) {
            report.setQueryJson(String.valueOf(json.opt("query")));
        }
        if (json.has("outputConfig")) {
            report.setOutputConfigJson(String.valueOf(json.opt("outputConfig")));
        }
    }
}
