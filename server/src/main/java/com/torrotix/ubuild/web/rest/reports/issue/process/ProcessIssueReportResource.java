/*
 * Serves the issue report for one build process as JSON. Without startDate it returns an empty
 * report. Otherwise it fetches the process's build life summaries within the date range, restores
 * each build life, gathers all their issues and renders them through IssueReportJSONRenderer.
 */
package com.torrotix.ubuild.web.rest.reports.issue.process;

import com.torrotix.ubuild.dashboard.BuildLifeSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.issue.IssueReportJSONRenderer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProcessIssueReportResource {

	/**
	 * Process that the collection resource has already checked: it exists, is originating and
	 * belongs to the project.
	 */
	Workflow process;
    
    public ProcessIssueReportResource(Workflow process) {
    	this.process = process;
    }
    
    @GET
    @Produces("application/json")
    public Response getIssueJSONForProcess(
    		@QueryParam("startDate") String startDate,
    		@QueryParam("endDate") String endDate)
    		throws PersistenceException, JSONException, ParseException {
    	
    	IssueReportJSONRenderer renderer = new IssueReportJSONRenderer();
    	List<Issue> issues = new ArrayList<Issue>();

    	// ensure there was a start date given
    	if (startDate != null) {
			// get the start and end times
			ReportUtils util = new ReportUtils();
			Calendar startDay = util.StringToCalendar(startDate);
			Calendar endDay = util.StringToCalendar(endDate);
			// When endDate is given, adding one day and then subtracting one millisecond moves the
			// end of the range forward; for a day parsed at midnight this gives 23:59:59.999 of
			// that same day, so the whole end day is included.
			if (endDate != null) {
				endDay.add(Calendar.DAY_OF_MONTH, 1);
				endDay.add(Calendar.MILLISECOND, -1);
			}
			
			BuildLifeSummary[] buildLifeSummaries = 
				DashboardFactory.getInstance().getBuildLifeSummariesWithDates(
					process.getProject(), process, startDay.getTime(), endDay.getTime(), 
					null, null, null, null, null);
    	
	    	// get the issues from all the summaries
	    	for (BuildLifeSummary buildLifeSummary : buildLifeSummaries) {
	    		BuildLife buildLife = 
					BuildLifeFactory.getInstance().restore(buildLifeSummary.
							getBuildLifeId().longValue());
	    		// Issues are appended without removing repeats, so one issue can appear once for
	    		// each build life that lists it.
	    		issues.addAll(buildLife.getIssueList());
	    	}
    	}
    	
		JSONObject json = renderer.toJSON(issues);
		return Response.ok().entity(json).build();
    }
}
