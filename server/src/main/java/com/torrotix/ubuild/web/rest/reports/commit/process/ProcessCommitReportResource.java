/*
 * Serves the commit report for one build process as JSON. With a startDate query parameter it
 * fetches per-day commit and change counts plus the change sets between startDate and endDate;
 * without one it fetches whole-series per-day counts and no change sets. Both paths end in
 * CommitReportJSONRenderer.toJSON, which builds one array entry per commit data point.
 */
package com.torrotix.ubuild.web.rest.reports.commit.process;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.commit.CommitReportJSONRenderer;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProcessCommitReportResource {
    Workflow process;

    public ProcessCommitReportResource(Workflow process) {
        this.process = process;
    }

    @GET
    @Produces("application/json")
    public Response getCommitJSONForProcess(@QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
        
        CommitReportJSONRenderer renderer = new CommitReportJSONRenderer();
        SeriesDataPoint[] commits = null;
        SeriesDataPoint[] changes = null;
        List<ChangeSet> changeSets = null;

        Calendar startDay = null;
        Calendar endDay = null;
        
        // Only startDate picks the branch; endDate is read and parsed only when startDate is
        // present.
        if (startDate != null) {
            ReportUtils util = new ReportUtils();
            startDay = util.StringToCalendar(startDate);
            endDay = util.StringToCalendar(endDate);
            // Change sets take Date bounds from getTime, while the per-day counts below take the
            // Calendars themselves.
            changeSets = SourceChangeReportingFactory.getInstance()
                .getChangeSetsForBuildProcessBetweenDates(process, startDay.getTime(), endDay.getTime());
            commits = SourceChangeReportingFactory.getInstance()
                .getCommitsPerDayForWorkflowBetweenDates(process, startDay, endDay);
            changes = SourceChangeReportingFactory.getInstance()
                .getChangesPerDayForWorkflowBetweenDates(process, startDay, endDay);
        }
        else {
            // changeSets stays null in this branch, so the renderer adds no details key to any
            // day.
            commits = SourceChangeReportingFactory.getInstance().getCommitsPerDayForWorkflow(process);
            changes = SourceChangeReportingFactory.getInstance().getChangesPerDayForWorkflow(process);
        }

        // The renderer reads changes[i] alongside commits[i], so the two arrays must line up day
        // by day.
        JSONArray array = renderer.toJSON(commits, changes, changeSets);
        return Response.ok().entity(array).build();
    }
    

}
