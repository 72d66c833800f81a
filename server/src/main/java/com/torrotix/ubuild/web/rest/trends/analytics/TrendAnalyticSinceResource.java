/*
 * Builds trend data for one named source-analytic report, from a since build life up to the
 * current one. The parent locator passes in the restored current BuildLife and the report name.
 * Each GET restores the since build from the path, asks SourceAnalyticTrendHelper.trendSince for a
 * SourceAnalyticTrend and converts it to JSON. Every build label is the build's latest stamp when
 * that is non-empty, and otherwise the build life id.
 */
package com.torrotix.ubuild.web.rest.trends.analytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticTrend;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticTrendHelper;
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

public class TrendAnalyticSinceResource {
	
	/**
	 * Set once by the constructor from the parent resource's path values and read by both GET
	 * methods.
	 */
	BuildLife curr;
	String reportName;
	
	public TrendAnalyticSinceResource(BuildLife curr, String name) {
		this.curr = curr;
		this.reportName = name;
	}
	
	@GET
    @Path("/counts/{since}")
    @Produces({"application/json"})
    public Response getAnalyticCounts(@PathParam("since") String sinceId) throws PersistenceException, JSONException {
    	BuildLife since = findBuildLife(sinceId);
    	SourceAnalyticTrend view = SourceAnalyticTrendHelper.trendSince(curr, since, reportName);
    	// Only the chart subset of reports from getReportsForChart is converted, giving one JSON
    	// point per report.
    	JSONArray array = toJSON(view.getReportsForChart());
    	
    	return Response.ok().entity(array).build();
    }
    
	/**
	 * Restores a BuildLife for every report, so n reports cost n lookups; each id comes from
	 * getBuildLifeId as a string and goes through Long.valueOf in findBuildLife.
	 */
	private JSONArray toJSON(List<SourceAnalyticReport> list) throws PersistenceException, JSONException {
    	JSONArray jsonArray = new JSONArray();
    	
    	for (SourceAnalyticReport report : list) {
    		BuildLife buildLife = findBuildLife(report.getBuildLifeId());
    		
    		// A new formatter each iteration means no SimpleDateFormat instance is shared; the
    		// pattern drops the time of day and uses the JVM default time zone.
    		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
    		String day = df.format(buildLife.getStartDate()); // round to the YMD of the startDate
            long findings = report.getFindingCount();
            String life = report.getBuildLifeId();
            
            // A null or empty stamp keeps the build life id as the label; for example, an id of 42
            // with stamp 1.3 gives a life of 1.3.
            String stamp = buildLife.getLatestStampValue();
			if (stamp != null && stamp.length() > 0) {
				life = stamp;
			}
            
            JSONObject json = new JSONObject();
            json.put("day", day);
            json.put("life", life);
            json.put("findings", findings);
            jsonArray.put(json);
    	}
    	
    	return jsonArray;
    }
	
	@GET
	@Path("/severities/{since}")
	@Produces({"application/json"})
	public Response getAnalyticSeverities(@PathParam("since") String sinceId) throws PersistenceException, JSONException {
		BuildLife since = findBuildLife(sinceId);
		SourceAnalyticTrend view = SourceAnalyticTrendHelper.trendSince(curr, since, reportName);
		// Each severity becomes one series object {name, data}, where data lists the counts from
		// getCountsBySeverity in the order that method returns them.
		List<String> severityList = view.getAllSeverities();
		JSONObject json = new JSONObject();
    	JSONArray jsonSeries = new JSONArray();
    	
		for (String severity : severityList) {
			JSONObject jsonSeriesPoint = new JSONObject();
			List<Integer> severityCounts = view.getCountsBySeverity(severity);
			JSONArray jsonCounts = new JSONArray();
			for (Integer severityCount : severityCounts) {
				jsonCounts.put(severityCount);
			}
			
			jsonSeriesPoint.put("name", severity);
			jsonSeriesPoint.put("data", jsonCounts);
			jsonSeries.put(jsonSeriesPoint);
		}
		json.put("series", jsonSeries);
		
		// Category labels come from getReports(), not getReportsForChart(), with one BuildLife
		// restored per report to read its stamp; the final body is {series:[...], cats:[...]}.
		JSONArray jsonCategories = new JSONArray();
		for(SourceAnalyticReport report : view.getReports()) {
			String buildLabel = report.getBuildLifeId();
			BuildLife buildLife = findBuildLife(report.getBuildLifeId());
			String stamp = buildLife.getLatestStampValue();
			if (stamp != null && stamp.length() > 0) {
				buildLabel = stamp;
			}
			jsonCategories.put(buildLabel);
		}
		json.put("cats", jsonCategories);
		
		return Response.ok().entity(json).build();
	}
	    
    private BuildLife findBuildLife(String buildLifeIdentifier) {
        BuildLife buildLife = null;
        // Long.valueOf throws NumberFormatException for an empty or non-numeric id; on a
        // PersistenceException the translated message is passed to WebApplicationExceptionFactory
        // with status 500.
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
