/*
 * Returns one JSON point for each chart report in the coverage trend of a named report, from a
 * since build life up to the current one. The parent locator supplies the current BuildLife and
 * the report name. getCoverages restores the since build, gets a CoverageTrendView from
 * CoverageTrendHelper and hands its chart reports to toJSON, which restores each report's build
 * life to read its date and label.
 */
package com.torrotix.ubuild.web.rest.trends.coverages;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageTrendHelper;
import com.torrotix.ubuild.reporting.coverage.CoverageTrendView;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TrendCoverageSinceResource {
	
	/**
	 * Both are set by the constructor from the parent resource and read when the GET request runs.
	 */
	BuildLife curr;
	String reportName;
	
	public TrendCoverageSinceResource(BuildLife curr, String name) {
		this.curr = curr;
		this.reportName = name;
	}
	
	@GET
    @Path("/{since}")
    @Produces({"application/json"})
    public Response getCoverages(@PathParam("since") String sinceId) throws PersistenceException, JSONException {
    	BuildLife since = findBuildLife(sinceId);
    	CoverageTrendView view = CoverageTrendHelper.getCoverageTrends(curr, since, reportName, null);
    	
    	// Only the reports from getReportsForChart are converted, not the whole view.
    	JSONArray array = toJSON(view.getReportsForChart());
    	
    	return Response.ok().entity(array).build();
    }
	
	/**
	 * Every point carries all six keys (day, line, method, branch, count and life), and a missing
	 * percentage is written as JSONObject.NULL so its key still appears with a null value.
	 */
	public JSONArray toJSON(List<CoverageReport> list) throws PersistenceException, JSONException {
    	JSONArray result = new JSONArray();
        
        for (CoverageReport report : list) {
        	BuildLife buildLife = findBuildLife(report.getBuildLifeId());
        	
        	// A new formatter each iteration means no SimpleDateFormat instance is shared; the
        	// output keeps only year, month and day in the JVM default time zone.
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 

        	String day = df.format(buildLife.getStartDate()); // rounds to the YMD of the start date
        	Double linePercent = report.getLinePercentage();
            Double methodPercent = report.getMethodPercentage();
            Double branchPercent = report.getBranchPercentage();
	        // count is the number of coverage groups in the report; a null array here would throw
	        // NullPointerException.
	        int count = report.getCoverageGroupArray().length;
	        String life = report.getBuildLifeId();
			// The label falls back to the build life id when the stamp is null or empty.
			String stamp = buildLife.getLatestStampValue();
			if (stamp != null && stamp.length() > 0) {
				life = stamp;
			}
			
            JSONObject json = new JSONObject();
            json.put("day", day);
            json.put("line", linePercent != null ? linePercent : JSONObject.NULL);
            json.put("method", methodPercent != null ? methodPercent : JSONObject.NULL);
            json.put("branch", branchPercent != null ? branchPercent : JSONObject.NULL);
            json.put("count", count);
            json.put("life", life);
            
            result.put(json);
        }
	   
        return result;
    }
	
	private BuildLife findBuildLife(String buildLifeIdentifier) {
        BuildLife buildLife = null;
        // Long.valueOf throws NumberFormatException for an empty or non-numeric id; if restore
        // throws, WebApplicationExceptionFactory gets the translated message with status 500.
        Long buildLifeId = Long.valueOf(buildLifeIdentifier);
        try {
            buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("BuildLifeRestorationForException", buildLifeIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return buildLife;
    }
}
