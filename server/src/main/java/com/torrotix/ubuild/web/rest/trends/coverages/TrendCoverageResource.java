/*
 * Serves the line, method and branch coverage percentages from one named coverage report of a
 * build life, and routes /since paths to TrendCoverageSinceResource with the restored build.
 * getCoverages restores the build through findBuildLife, searches its coverage report list by name
 * and converts the match with toJSON.
 */
package com.torrotix.ubuild.web.rest.trends.coverages;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TrendCoverageResource {
	@GET
    @Path("/{name}/{curr}")
    @Produces({"application/json"})
    public Response getCoverages(@PathParam("name") String reportName, @PathParam("curr") String currId) 
    		throws PersistenceException, JSONException {
		BuildLife curr = findBuildLife(currId);
		List<CoverageReport> reports = curr.getCoverageReportList();
		CoverageReport report = null;
		
		// There is no break, so the last report with a matching name wins; no match leaves report
		// null, which yields 404.
		for (CoverageReport rep : reports) {
			if (rep.getName().equals(reportName)) {
				report = rep;
			}
		}
		
		if (report == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		JSONObject obj = toJSON(report);
		
		return Response.ok().entity(obj).build();
    }
	
	/**
	 * Locator with no HTTP verb: it restores the current build here so that the since resource
	 * receives a ready BuildLife along with the report name.
	 */
	@Path("/{name}/{curr}/since") 
	public TrendCoverageSinceResource getSince(@PathParam("name") String name, @PathParam("curr") String currId) throws PersistenceException, JSONException {
        BuildLife curr = findBuildLife(currId);
		return new TrendCoverageSinceResource(curr, name);
    }
	
	/**
	 * Keys are written only for non-null percentages, so a report with only line coverage gives
	 * {"line": ...} and a report with none gives {}. TrendCoverageSinceResource writes JSON null
	 * instead of leaving keys out.
	 */
	public JSONObject toJSON(CoverageReport report) throws PersistenceException, JSONException {
    	JSONObject json = new JSONObject();

    	if (report.getLinePercentage() != null) {
            json.put("line", report.getLinePercentage());
    	} 

    	if (report.getMethodPercentage() != null) {
            json.put("method", report.getMethodPercentage());
    	}

    	if (report.getBranchPercentage() != null) {
            json.put("branch", report.getBranchPercentage());
    	}
    	
		return json;
	}
	
	private BuildLife findBuildLife(String buildLifeIdentifier) {
        BuildLife buildLife = null;
        // Long.valueOf throws NumberFormatException for an empty or non-numeric id; on a
        // PersistenceException the translated message goes to WebApplicationExceptionFactory with
        // status 500.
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
