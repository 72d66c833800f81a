package com.torrotix.ubuild.web.rest.reports.coverage;

import com.torrotix.ubuild.reporting.coverage.CoverageGroup;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The CoverageReportJSONRenderer writes JSON presentations for coverage reports.
 */
public class CoverageReportJSONRenderer extends BaseJSONRenderer {
    /**
     * Builds a JSON representation for a list of reports.
     * 
     * @param reports A List:@link{CoverageReport}
     * @return The JSONObject
     * @throws JSONException
     */
    public JSONObject toJSON(List<CoverageReport> reports) throws JSONException {
        // Fill JSON
        JSONObject result = new JSONObject();
        
        // totalReports is always the size of the input list, so it matches the length of the
        // reports array. For example, three reports give totalReports 3 and three entries. An
        // empty list gives 0 and an empty array.
        this.put(result, "totalReports", reports.size());
        JSONArray reportsArray = new JSONArray();
        for (CoverageReport report : reports) {
            // Each entry is built by reportToJSON, so it carries the same fields as a single
            // report response, including its nested groups.
            JSONObject reportJson = this.reportToJSON(report);
            reportsArray.put(reportJson);
        }
        this.put(result, "reports", reportsArray);
        
        return result;
    }
    
    /**
     * Builds a JSON representation for a single report.
     * 
     * @param report The CoverageReport
     * @return The JSONObject
     * @throws JSONException
     */
    public JSONObject reportToJSON(CoverageReport report) throws JSONException {
        // Fill JSON
        JSONObject reportJson = new JSONObject();
        
        // Reports and groups share the name and percentage keys. Only reports carry type and
        // buildLifeId.
        this.put(reportJson, "type", report.getCoverageType());
        this.put(reportJson, "name", report.getName());
        this.put(reportJson, "buildLifeId", report.getBuildLifeId());
        this.put(reportJson, "linePercentage", report.getLinePercentage());
        this.put(reportJson, "methodPercentage", report.getMethodPercentage());
        this.put(reportJson, "branchPercentage", report.getBranchPercentage());
        
        JSONArray groupsJson = new JSONArray();
        // Groups are written in the order of this array. Each group becomes one element of
        // "groups".
        CoverageGroup[] groups = report.getCoverageGroupArray();
        for (CoverageGroup group : groups) {
            JSONObject groupJson = groupToJSON(group);
            groupsJson.put(groupJson);
        }
        this.put(reportJson, "groups", groupsJson);
        
        return reportJson;
    }
    
    /**
     * Builds a JSON representation for a single group.
     * 
     * @param group The CoverageGroup
     * @return The JSONObject
     * @throws JSONException
     */
    public JSONObject groupToJSON(CoverageGroup group) throws JSONException {
        // Fill JSON
        JSONObject groupJson = new JSONObject();
        
        this.put(groupJson, "name", group.getName());
        this.put(groupJson, "linePercentage", group.getLinePercentage());
        this.put(groupJson, "methodPercentage", group.getMethodPercentage());
        this.put(groupJson, "branchPercentage", group.getBranchPercentage());
        // complexity is written only at group level. Reports have no complexity key.
        this.put(groupJson, "complexity", group.getComplexity());
        
        return groupJson;
    }
}
