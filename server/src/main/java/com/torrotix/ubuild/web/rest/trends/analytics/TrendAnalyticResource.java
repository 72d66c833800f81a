/*
 * Serves counts from one named source-analytic report of a build life as a JSON array of name/y
 * pairs, and hands /since paths to TrendAnalyticSinceResource. getSeverityFindings restores the
 * build life from the path id, picks the report by name, tallies its findings into a map, sorts
 * the entries by descending count and passes them to toJSON, which trims the list. findBuildLife
 * turns the numeric path id into a BuildLife and reports persistence failures as HTTP 500.
 */
package com.torrotix.ubuild.web.rest.trends.analytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TrendAnalyticResource {
	@GET
    @Path("/{name}/{curr}/{limit}")
    @Produces({"application/json"})
    public Response getSeverityFindings(@PathParam("name") String reportName, @PathParam("curr") String currId, @PathParam("limit") int limit) 
    				throws PersistenceException, JSONException {
		BuildLife curr = findBuildLife(currId);
		List<SourceAnalyticReport> reports = curr.getSourceAnalyticReportList();
		SourceAnalyticReport report = null;
		
		// The loop has no break, so when several reports share the name, the last one in the list
		// is used; if none matches, report stays null and the request gets 404.
		for (SourceAnalyticReport rep : reports) {
			if (rep.getReportName().equals(reportName)) {
				report = rep;
			}
		}
		
		if (report == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		Map<String,Double> map = new HashMap<String,Double>();
		for (SourceAnalyticFinding finding : report.getFindings()) {
			// Only a limit of exactly 10 tallies by finding name; every other limit, -1 included,
			// tallies by severity. For example, findings with severities High, Low, High give the
			// map {High:2.0, Low:1.0}.
			if (limit == 10) { // limit of 10 requires we get actual findings 
				String name = finding.getName();
				addToCountMap(map, name);
			} else {
				String severity = finding.getSeverity();
				addToCountMap(map, severity);
			}
		}
		
		Map.Entry<String,Double>[] entries = map.entrySet().toArray(new Map.Entry[0]);
		// Negating compareTo sorts entries by descending count, so the prefix that toJSON keeps
		// holds the most frequent keys; entries with equal counts keep whatever order the HashMap
		// produced.
		Arrays.sort(entries, new Comparator<Map.Entry<String, Double>>() {
			@Override
			public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
				return -o1.getValue().compareTo(o2.getValue());
			}
		});
		
		JSONArray array = toJSON(entries, limit);
		
		return Response.ok().entity(array).build();
    }
	
	/**
	 * Locator with no HTTP verb: it restores the current build once and gives it, with the report
	 * name, to the since resource that serves the remaining path.
	 */
	@Path("/{name}/{curr}/since") 
	public TrendAnalyticSinceResource getSince(@PathParam("name") String name, @PathParam("curr") String currId) throws PersistenceException, JSONException {
        BuildLife curr = findBuildLife(currId);
		return new TrendAnalyticSinceResource(curr, name);
    }
	
	/**
	 * A limit of -1 emits every entry; otherwise it emits the first min(limit, length) entries.
	 * For example, entries Low 7, Medium 5, High 3 with limit 2 give
	 * [{name:Low,y:7.0},{name:Medium,y:5.0}], while limit 0 or any other negative limit gives an
	 * empty array.
	 */
	public JSONArray toJSON(Map.Entry<String,Double>[] entries, int limit) throws PersistenceException, JSONException {
		JSONArray json = new JSONArray();
		JSONObject obj;
		
		if (limit == -1) { // to get all severities, convert anyway
			for (Map.Entry<String, Double> entry : entries) {
				String name = entry.getKey();
				double data = entry.getValue();
				
				obj = new JSONObject();
				obj.put("name", name);
				obj.put("y", data);
				
				json.put(obj);
			}
		} else {
			int newLimit = entries.length > limit ? limit : entries.length;
			
			for (int i = 0; i < newLimit; i++) {
				String name = entries[i].getKey();
				double data = entries[i].getValue();
				
				obj = new JSONObject();
				obj.put("name", name);
				obj.put("y", data);
				
				json.put(obj);
			}
		}
		
		return json;
	}
	
	private BuildLife findBuildLife(String buildLifeIdentifier) {
        BuildLife buildLife = null;
        // Long.valueOf throws NumberFormatException for an empty or non-numeric id; if restore
        // throws, the translated message goes to WebApplicationExceptionFactory with status 500,
        // and buildLife is still null after that call.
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
	
	/**
	 * Counts are kept as Double so toJSON can emit them directly as the numeric y value; a first
	 * sighting stores 1.0 and each repeat adds 1.0.
	 */
	private void addToCountMap(Map<String,Double> map, String key) {
		Double value = map.get(key);
		
		if (value == null) {
			value = 1.0;
		} else {
			value += 1.0;
		}
		
		map.put(key, value);
	}
}
