/*
 * Supplies daily test-report summaries for charts over a window from seven days before the current
 * moment up to now, covering all active projects, one project or one workflow. Each method builds
 * its Calendar range, passes string ids to a new TestReporting instance, and returns that
 * instance's list unchanged.
 */
package com.torrotix.ubuild.web.metric;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.test.DailyTestReportSummary;
import com.torrotix.ubuild.reporting.test.TestReporting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class MetricHelper {
    private static final Logger log = Logger.getLogger(MetricHelper.class);

    /**
     * Test summary by day.
     */
    public static List<DailyTestReportSummary> chartTestPassagePerDay() throws PersistenceException {
        // Ids are turned into strings because the reporting call takes string ids; when no project
        // is active, an empty list is passed on as it is.
        List<String> activeProjectIds = new ArrayList<String>();
        for (Project project : ProjectFactory.getInstance().restoreAllActive()) {
            activeProjectIds.add(project.getId().toString());
        }

        // Both calendars come from Calendar.getInstance, so the window uses the default time zone
        // and the current time of day rather than midnight boundaries; the two methods below build
        // the same window.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, -7);
        Calendar endDate = Calendar.getInstance();
        List<DailyTestReportSummary> testReportsForAllProjects = new TestReporting().getDailyProjectsTestReportSummary(activeProjectIds, startDate, endDate);
        return testReportsForAllProjects;
    }

    /**
     * Test passage trend by day
     */
    public static List<DailyTestReportSummary> chartTestPassagePerDayForProjects(Project project) throws PersistenceException {
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, -7);
        Calendar endDate = Calendar.getInstance();
        List<DailyTestReportSummary> summary = new TestReporting().getDailyProjectTestReportSummary(String.valueOf(project.getId()), startDate, endDate);
        return summary;
    }

    /**
     * Test passage trend by day
     */
    public static List<DailyTestReportSummary> chartTestPassagePerDayForProcesses(Workflow process) throws PersistenceException {
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, -7);
        Calendar endDate = Calendar.getInstance();
        List<DailyTestReportSummary> summary = new TestReporting().getDailyBuildProcessTestReportSummary(String.valueOf(process.getId()), startDate, endDate);
        return summary;
    }

}
