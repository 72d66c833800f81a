/*
 * Reads build-server metrics out of the database and hands them back as arrays or summary objects
 * for reporting. Every public method follows one pattern: fetch a named SQL statement from the
 * DaoSql base, bind its positional parameters, run it, map each row into a value object, and close
 * the result set and statement in a finally block. Access is limited either by asserting
 * PROJECT_VIEW on the given handle before querying, or by binding the viewable-project security
 * parameters after the other parameters. The per-day series go through a TreeMap keyed by
 * formatted day, are passed to ReportingValuesHelper, and are then parsed back into dates.
 * SQLException is always wrapped in PersistenceException, and apart from constants no state is
 * kept between calls.
 */
package com.torrotix.ubuild.metrics;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Depends on the inherited getConnection, getStatement, getStatementWithSecurityParameters and
 * close methods; the SQL text for each key lives outside this class, so parameter indexes here
 * must match those statements.
 */
public class MetricsDaoSql extends DaoSql {
    /**
     * Statement keys used by more than one method are held as constants here; several queries pass
     * their key as an inline literal instead.
     */
    private static final String TOTAL_USAGE_TIME_PER_AGENT = "TOTAL_USAGE_TIME_PER_AGENT"; //$NON-NLS-1$
    private static final String JOBS_PER_DAY_PER_AGENT = "JOBS_PER_DAY_PER_AGENT"; //$NON-NLS-1$
    private static final String WORKFLOW_TIMES_FOR_PROJECT = "WORKFLOW_TIMES_FOR_PROJECT"; //$NON-NLS-1$
    private static final String WORKFLOW_TIMES_FOR_WORKFLOW = "WORKFLOW_TIMES_FOR_WORKFLOW"; //$NON-NLS-1$
    private static final String WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW = "WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW"; //$NON-NLS-1$
    private static final String BUILD_TIMES_FOR_PROJECT = "BUILD_TIMES_FOR_PROJECT"; //$NON-NLS-1$
    /**
     * Zero-padded year-month-day keys sort as strings in calendar order (day 09 before day 10), so
     * the TreeMaps built in the per-day methods come out chronologically.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd"; //$NON-NLS-1$
    
    public MetricsDaoSql() {
        super();
    }
    
    
    /**
     * Runs the statement with no parameters and no permission check, building one AgentTotalUsage
     * per row in the order the query returns them.
     */
    public AgentTotalUsage[] getAgentTotalUsage() throws PersistenceException {
        List<AgentTotalUsage> resultList = new ArrayList<AgentTotalUsage>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(TOTAL_USAGE_TIME_PER_AGENT));
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                Long agentId = rs.getLong("AGENT_ID"); //$NON-NLS-1$
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing agent id
                // apart from an id of 0; a NULL id is passed on as null.
                if (rs.wasNull()) { agentId = null; }
                String agentName = rs.getString("AGENT_NAME");  //$NON-NLS-1$
                // No wasNull check here, so a NULL total is reported as 0 seconds.
                Long agentTotalUsage = rs.getLong("TOTAL_USAGE_SECONDS");  //$NON-NLS-1$
                resultList.add(new AgentTotalUsage(agentId, agentName, agentTotalUsage));
            }
        }
        catch (SQLException e) {
            // The stack trace is printed and the exception is also wrapped, so the caller sees a
            // PersistenceException carrying the SQLException as its cause.
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            // Runs on success and on failure alike, so the statement and result set are released
            // even when the mapping loop throws.
            close(rs, pstmt);
        }
        
        // An empty result gives a zero-length array, never null.
        AgentTotalUsage[] result = new AgentTotalUsage[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Maps each row into a JobsPerDayPerAgent, with the same NULL handling for the agent id as
     * getAgentTotalUsage and no permission check.
     */
    public JobsPerDayPerAgent[] getJobsPerDayPerAgent() throws PersistenceException {
        List<JobsPerDayPerAgent> resultList = new ArrayList<JobsPerDayPerAgent>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(JOBS_PER_DAY_PER_AGENT));
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                Long agentId = rs.getLong("AGENT_ID"); //$NON-NLS-1$
                if (rs.wasNull()) { agentId = null; }
                String agentName = rs.getString("AGENT_NAME"); //$NON-NLS-1$
                Long jobCount = rs.getLong("NUM_JOBS"); //$NON-NLS-1$
                // A NULL JOB_DATE leaves day as null; otherwise the Timestamp's millisecond value
                // is copied into a plain java.util.Date, so the Timestamp subclass is not passed
                // on.
                Timestamp ts = rs.getTimestamp("JOB_DATE"); //$NON-NLS-1$
                Date day = null;
                if (ts != null) {
                    day = new Date(ts.getTime());
                }
                // The constructor takes the count first, then the day, id and name, which differs
                // from the order the columns are read.
                resultList.add(new JobsPerDayPerAgent(jobCount, day, agentId, agentName));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        JobsPerDayPerAgent[] result = new JobsPerDayPerAgent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Returns run times for every workflow row the query yields for one project; NULL DURATION
     * values read as 0 and a NULL WORKFLOW_DATE gives a null date.
     */
    public WorkflowRunTime[] getWorkflowRunTimesForProject(Handle projectHandle) throws PersistenceException {
        // The check runs before the try, so anything it throws propagates unwrapped and no
        // statement has been opened yet.
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
        List<WorkflowRunTime> resultList = new ArrayList<WorkflowRunTime>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(WORKFLOW_TIMES_FOR_PROJECT));
            // The project id is the only parameter of this statement.
            pstmt.setLong(1, projectHandle.getId());
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME"); //$NON-NLS-1$
                String workflowName = rs.getString("WORKFLOW_NAME"); //$NON-NLS-1$
                Long runTime = rs.getLong("DURATION"); //$NON-NLS-1$
                Timestamp ts = rs.getTimestamp("WORKFLOW_DATE"); //$NON-NLS-1$
                Date day = null;
                if (ts != null) {
                    day = new Date(ts.getTime());
                }
                resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Same mapping as getWorkflowRunTimesForProject, but the statement also takes a cutoff date as
     * its second parameter, after the project id.
     */
    public WorkflowRunTime[] getBuildTimesForProject(Handle projectHandle) throws PersistenceException {
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
        List<WorkflowRunTime> resultList = new ArrayList<WorkflowRunTime>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(BUILD_TIMES_FOR_PROJECT));
            pstmt.setLong(1, projectHandle.getId());
            // The cutoff is the current time minus seven calendar days in the default time zone,
            // bound as a java.sql.Date built from that millisecond value.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME"); //$NON-NLS-1$
                String workflowName = rs.getString("WORKFLOW_NAME"); //$NON-NLS-1$
                Long runTime = rs.getLong("DURATION"); //$NON-NLS-1$
                Timestamp ts = rs.getTimestamp("WORKFLOW_DATE"); //$NON-NLS-1$
                Date day = null;
                if (ts != null) {
                    day = new Date(ts.getTime());
                }
                resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Does no assertPermission on the handle; visibility is limited instead by the security
     * parameters, which are bound after the workflow id.
     */
    public WorkflowRunTime[] getWorkflowRunTimesForWorkflow(Handle workflowHandle) throws PersistenceException {
        List<WorkflowRunTime> resultList = new ArrayList<WorkflowRunTime>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // The security list is fetched before the statement is prepared, and the statement
            // text is requested through the security variant so that it has room for those
            // parameters.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters(WORKFLOW_TIMES_FOR_WORKFLOW));
            pstmt.setLong(1, workflowHandle.getId());
            // The list is handed to DaoSqlHelper starting at index 2, directly after the workflow
            // id at index 1.
            DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            rs = pstmt.executeQuery();
           
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME"); //$NON-NLS-1$
                String workflowName = rs.getString("WORKFLOW_NAME"); //$NON-NLS-1$
                Long runTime = rs.getLong("DURATION"); //$NON-NLS-1$
                Timestamp ts = rs.getTimestamp("WORKFLOW_DATE"); //$NON-NLS-1$
                Date day = null;
                if (ts != null) {
                    day = new Date(ts.getTime());
                }
                resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Totals durations and counts for one workflow since the given time, split into successful
     * runs and all finished runs. Rows are expected to be grouped by STATUS, each with a DURATION
     * and STATUS_COUNT. On a normal return the result is never null; when the query fails, an
     * exception is thrown instead of returning the initial null.
     */
    public WorkflowResultSummary getWorkflowResultSummaryForWorkflow(Handle workflowHandle, long timeInMillis) 
            throws PersistenceException {
        WorkflowResultSummary result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Accumulators start at zero, so a query with no rows yields a summary whose four values
        // are all 0.
        long successDuration = 0;
        long totalDuration = 0;
        long successCount = 0;
        long totalCount = 0;
        
        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters(WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW));
            pstmt.setLong(1, workflowHandle.getId());
            // timeInMillis is bound as a java.sql.Date at index 2, and the security parameters
            // follow from index 3.
            pstmt.setDate(2, new java.sql.Date(timeInMillis));
            DaoSqlHelper.setStringCollection(pstmt, 3, securityParams);
            rs = pstmt.executeQuery();
           
            while (rs.next()) {
                long duration = rs.getLong("DURATION"); //$NON-NLS-1$
                long count = rs.getLong("STATUS_COUNT"); //$NON-NLS-1$
                String status = rs.getString("STATUS"); //$NON-NLS-1$
                // COMPLETE and COMPLETE_WARN add to both the success and total sums; ERROR, FAILED
                // and ABORTED add only to the totals. Example: rows COMPLETE (duration 10, count
                // 2), FAILED (5, 1) and any other status (7, 3) give success 10 and 2, total 15
                // and 3.
                if (!WorkflowStatusEnum.COMPLETE.getName().equals(status)
                        && !WorkflowStatusEnum.COMPLETE_WARN.getName().equals(status)) {
                    if (!WorkflowStatusEnum.ERROR.getName().equals(status)
                            && !WorkflowStatusEnum.FAILED.getName().equals(status)
                            && !WorkflowStatusEnum.ABORTED.getName().equals(status)) {
                        // Any status outside these five, including a NULL status, is left out of
                        // every sum.
                        continue;
                    }
                    totalDuration += duration;
                    totalCount += count;
                }
                else {
                    successDuration += duration;
                    successCount += count;
                    totalDuration += duration;
                    totalCount += count;
                }
            }
            // Both duration sums are multiplied by 1000 before being stored; for example, a
            // success duration sum of 50 is passed on as 50000. The counts are passed on unscaled.
            result = new WorkflowResultSummary((successDuration * 1000L), 
                    totalDuration * 1000L, successCount, totalCount);
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring workflow result summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }
    
    
    /**
     * Builds a daily pass-rate series over the last seven days for the projects the caller may
     * view, with one point for each row that has at least one test.
     */
    public SeriesDataPoint[] getTestPassage() throws PersistenceException {
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters("TEST_PASSAGE")); //$NON-NLS-1$
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                // The day is passed on as the java.sql.Date returned by the driver, without the
                // string round trip used by the per-day build methods.
                java.sql.Date day = rs.getDate("DAY"); //$NON-NLS-1$
                long numTests = rs.getLong("NUM_TESTS"); //$NON-NLS-1$
                long numSucc = rs.getLong("NUM_SUCCESSES"); //$NON-NLS-1$
                // A day with zero tests produces no point at all rather than a 0% point, which
                // avoids dividing by zero and can leave gaps in the series.
                if (numTests == 0) {
                    continue;
                }
                // Integer division truncates toward zero: 7 successes out of 9 tests gives 700 / 9
                // = 77, not 78.
                long percentPass = (numSucc * 100) / numTests;
                resultList.add(new SeriesDataPoint(percentPass, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }


    /**
     * Same pass-rate series restricted to one project, each point also carrying the row's NAME;
     * access is checked on the handle instead of through security parameters.
     */
    public SeriesDataPoint[] getTestPassageForProject(Handle project) throws PersistenceException {
        Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement("TEST_PASSAGE_FOR_PROJECT")); //$NON-NLS-1$
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            // Here the cutoff date is parameter 1 and the project id parameter 2, the reverse of
            // BUILD_TIMES_FOR_PROJECT.
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            pstmt.setLong(2, project.getId());
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                java.sql.Date day = rs.getDate("DAY"); //$NON-NLS-1$
                String name = rs.getString("NAME");  //$NON-NLS-1$
                long numTests = rs.getLong("NUM_TESTS"); //$NON-NLS-1$
                if (numTests == 0) {
                    continue;
                }
                // Read only after the zero check, so skipped rows never reach the division.
                long numSucc = rs.getLong("NUM_SUCCESSES"); //$NON-NLS-1$
                long percentPass = (numSucc * 100) / numTests;
                resultList.add(new SeriesDataPoint(name, percentPass, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }


    /**
     * Per-workflow pass-rate series with named points; it has neither an assertPermission call nor
     * security parameters.
     */
    public SeriesDataPoint[] getTestPassageForWorkflow(Handle workflow) throws PersistenceException {
        // The return value is ignored and the call comes before the try, so anything it throws
        // propagates unwrapped before a statement is opened.
        workflow.dereference();
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement("TEST_PASSAGE_FOR_WORKFLOW")); //$NON-NLS-1$
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            // Cutoff date at index 1, workflow id at index 2.
            pstmt.setLong(2, workflow.getId());
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                java.sql.Date day = rs.getDate("DAY"); //$NON-NLS-1$
                String name = rs.getString("NAME"); //$NON-NLS-1$
                long numTests = rs.getLong("NUM_TESTS"); //$NON-NLS-1$
                if (numTests == 0) {
                    continue;
                }
                long numSucc = rs.getLong("NUM_SUCCESSES"); //$NON-NLS-1$
                long percentPass = (numSucc * 100) / numTests;
                resultList.add(new SeriesDataPoint(name, percentPass, day));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Only delegates to the DaoSql implementation; the list it returns is bound after each query's
     * positional parameters.
     */
    @Override
    protected List<String> getParametersForViewableProjectSecurityCheck() {
        return super.getParametersForViewableProjectSecurityCheck();
    }

    
    /**
     * Average build time per day over the last seven days for viewable projects. Rows are
     * collected into a map keyed by formatted day, ReportingValuesHelper.zeroFillDateRangeMap is
     * run on that map, and the entries are then turned back into dated points in ascending day
     * order.
     */
    public SeriesDataPoint[] getAvgBuildTimesPerDay() throws PersistenceException {
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters("AVG_BUILD_TIME_PER_DAY")); //$NON-NLS-1$
            
            // A new SimpleDateFormat is created per call, because SimpleDateFormat is not
            // thread-safe and must not be shared between concurrent callers.
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // This same Calendar is used later by zeroFillDateRangeMap, so it must still hold the
            // cutoff time when that call is made.
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            
            rs = pstmt.executeQuery();

            
            // Two rows that format to the same day share one key, so the later row overwrites the
            // earlier value.
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY"); //$NON-NLS-1$
                // A NULL average reads as 0.
                Long value = rs.getLong("AVG_DURATION"); //$NON-NLS-1$
                // Formatting keeps only year, month and day, so any time of day in DAY is dropped
                // from the key.
                date2Builds.put(df.format(changeDate), value);
            }

            // The cal passed here is still the cutoff calendar, since nothing changed it after
            // binding. The helper's return value, if any, is ignored, so whatever it contributes
            // reaches the result only through changes to date2Builds.
            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            // TreeMap iteration is ascending by key, which thanks to the padded format is
            // chronological order.
            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    // Parsing a day-only string yields midnight of that day in the default time
                    // zone. The keys were produced by the same formatter, so parse is expected to
                    // succeed.
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e);  //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            // This method wraps the exception without printing the stack trace first, unlike the
            // other methods.
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }

        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    

    /**
     * Per-project version of getAvgBuildTimesPerDay, with the same map, fill and parse pipeline
     * and no security parameters.
     */
    public SeriesDataPoint[] getAvgBuildTimesPerDayForProject(Handle project) throws PersistenceException {
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // Unlike the other project methods, the check sits inside the try, so if it throws,
            // finally still runs close with both references null, and any exception other than
            // SQLException propagates unwrapped.
            Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            pstmt = getConnection().prepareStatement(
                    getStatement("AVG_BUILD_TIME_PER_DAY_FOR_PROJECT")); //$NON-NLS-1$
            
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            // Cutoff date at index 1, project id at index 2.
            pstmt.setLong(2, project.getId());
            
            rs = pstmt.executeQuery();
            
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY"); //$NON-NLS-1$
                Long value = rs.getLong("AVG_DURATION"); //$NON-NLS-1$
                date2Builds.put(df.format(changeDate), value);
            }

            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e);  //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Per-workflow version of getAvgBuildTimesPerDay; visibility is limited only through the
     * security parameters, with no check on the handle.
     */
    public SeriesDataPoint[] getAvgBuildTimesPerDayForWorkflow(Handle workflow) throws PersistenceException {
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters("AVG_BUILD_TIME_PER_DAY_FOR_WORKFLOW")); //$NON-NLS-1$
            
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            pstmt.setLong(2, workflow.getId());
            // The security parameters start at index 3, after the cutoff date and the workflow id.
            DaoSqlHelper.setStringCollection(pstmt, 3, securityParams);
            
            rs = pstmt.executeQuery();
            
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY"); //$NON-NLS-1$
                Long value = rs.getLong("AVG_DURATION"); //$NON-NLS-1$
                date2Builds.put(df.format(changeDate), value);
            }

            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e); //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    

    /**
     * Number of builds per day over the last seven days for viewable projects, using the same map,
     * fill and parse pipeline as getAvgBuildTimesPerDay.
     */
    public SeriesDataPoint[] getBuildPerDay() throws PersistenceException {
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(getStatementWithSecurityParameters("BUILDS_PER_DAY")); //$NON-NLS-1$
            
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            
            rs = pstmt.executeQuery();

            
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY"); //$NON-NLS-1$
                // A NULL NUM_BUILDS reads as 0; a second row for the same formatted day replaces
                // the first.
                Long numChanges = rs.getLong("NUM_BUILDS"); //$NON-NLS-1$
                date2Builds.put(df.format(changeDate), numChanges);
            }

            // cal still holds the cutoff computed above when it is passed in here.
            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e);  //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }    

    
    /**
     * Builds per day for one project, checked with PROJECT_VIEW on the handle before the try, so
     * no statement is opened for a rejected caller.
     */
    public SeriesDataPoint[] getBuildPerDayForProject(Handle projectHandle) throws PersistenceException {
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                getStatement("BUILDS_PER_DAY_FOR_PROJECT")); //$NON-NLS-1$
            
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            // Cutoff date at index 1, project id at index 2.
            pstmt.setLong(2, projectHandle.getId());
            rs = pstmt.executeQuery();
            
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY");  //$NON-NLS-1$
                Long numChanges = rs.getLong("NUM_BUILDS"); //$NON-NLS-1$
                date2Builds.put(df.format(changeDate), numChanges);
            }

            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e);  //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Builds per day for one workflow, using neither security parameters nor a permission
     * assertion.
     */
    public SeriesDataPoint[] getBuildPerDayForWorkflow(Handle workflowHandle) throws PersistenceException {
        // The result is discarded and the call comes before the try, so anything it throws
        // propagates before any database work starts.
        workflowHandle.dereference();
        List<SeriesDataPoint> resultList = new ArrayList<SeriesDataPoint>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = getConnection().prepareStatement(
                getStatement("BUILDS_PER_DAY_FOR_WORKFLOW")); //$NON-NLS-1$
            
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
            pstmt.setLong(2, workflowHandle.getId());
            
            rs = pstmt.executeQuery();
            
            Map<String, Long> date2Builds = new TreeMap<String, Long>();
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("DAY"); //$NON-NLS-1$
                Long numChanges = rs.getLong("NUM_BUILDS"); //$NON-NLS-1$
                date2Builds.put(df.format(changeDate), numChanges);
            }

            // Same fill step as the other per-day methods, using the cutoff calendar from above.
            new ReportingValuesHelper().zeroFillDateRangeMap(
                    date2Builds, df, cal, 8);

            for (Entry<String, Long> entry : date2Builds.entrySet()) {
                SeriesDataPoint bgd;
                try {
                    bgd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
                }
                catch (Exception e) {
                    // won't happen
                    throw new RuntimeException("Unable to parse change set date: " + entry.getKey(), e);  //$NON-NLS-1$
                }
                resultList.add(bgd);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }

        SeriesDataPoint[] result = new SeriesDataPoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Issue counts per day and workflow for one project over the last seven days. Rows are passed
     * through as they come, with no map and no fill step, so days without rows are simply absent.
     */
    public IssuesPerDay[] getIssuesPerDayForProject(Handle projectHandle) throws PersistenceException {
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
        List<IssuesPerDay> resultList = new ArrayList<IssuesPerDay>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                getStatement("ISSUES_PER_DAY_FOR_PROJECT")); //$NON-NLS-1$
            
            // Here the project id is parameter 1 and the cutoff date parameter 2, the opposite of
            // the other per-day project queries.
            pstmt.setLong(1, projectHandle.getId());
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.DAY_OF_MONTH, -7);
            pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                java.sql.Date changeDate = rs.getDate("BUILD_DAY");  //$NON-NLS-1$
                // A NULL NUM_ISSUES reads as 0, while a NULL BUILD_DAY is passed on as null.
                Long numIssues = rs.getLong("NUM_ISSUES"); //$NON-NLS-1$
                String workflowName = rs.getString("WORKFLOW_NAME"); //$NON-NLS-1$
                // The constructor takes the workflow name first, then the count and the day.
                resultList.add(new IssuesPerDay(workflowName, numIssues, changeDate));
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring status summary from database", e);  //$NON-NLS-1$
        }
        finally {
            close(rs, pstmt);
        }
        
        // An empty result gives a zero-length array.
        IssuesPerDay[] result = new IssuesPerDay[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
}
