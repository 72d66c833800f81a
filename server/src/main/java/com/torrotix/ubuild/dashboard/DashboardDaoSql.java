/*
 * Reads dashboard summaries from the database and turns each row into a summary object. Each
 * public method picks a named SQL statement through getStatement or
 * getStatementWithSecurityParameters, and often splices filter fragments into placeholder tokens
 * in its text. It then binds values in the same order the fragments were added, runs the query,
 * and maps rows through a restore helper. Result sets and statements are closed in finally blocks,
 * and most methods wrap SQLException in PersistenceException. When no project is given, the
 * current user's viewable-project list is bound as extra parameters. Paging is done either by
 * seeking with absolute() or by counting and skipping rows; counts either jump to the last row or
 * step through every row.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The connection, statement lookup, viewable-project parameters, setParameters and close helpers
 * used throughout are not defined in this class, so they come from DaoSql.
 */
public class DashboardDaoSql
extends DaoSql<Dashboard> {
    /**
     * Used only by getPreflightBuildLifeSummariesWithDates, which logs each bound placeholder and
     * its value at debug level.
     */
    private static final Logger log =
        Logger.getLogger(DashboardDaoSql.class);

    /**
     * These constants are keys handed to getStatement, which returns the SQL text. The key is the
     * string value, not the field name, so a field can be renamed freely but its value must match
     * the stored statement.
     */
    private static final String SINGLE_STATUS_SUMMARY_FOR_PROJECT =
        "SINGLE_STATUS_SUMMARY_FOR_PROJECT";
    private static final String SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS =
        "SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS";
    private static final String SINGLE_STATUS_SUMMARY_FOR_WORKFLOW =
        "SINGLE_STATUS_SUMMARY_FOR_WORKFLOW";
    private static final String STATUS_SUMMARY_HISTORY =
        "STATUS_SUMMARY_HISTORY";
    private static final String PROJECT_STATUS_SUMMARY_HISTORY =
        "PROJECT_STATUS_SUMMARY_HISTORY";
    private static final String PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY =
        "PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY";
    private static final String ALL_STATUS_SUMMARY_HISTORY =
        "ALL_STATUS_SUMMARY_HISTORY";
    private static final String ACTIVE_JOBS_BY_STATUS =
        "ACTIVE_JOBS_BY_STATUS";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY";
    private static final String COUNT_BUILD_LIFE_WORKFLOW_SUMMARIES =
        "COUNT_BUILD_LIFE_WORKFLOW_SUMMARIES";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW";
    private static final String BUILD_LIFE_WORKFLOW_SUMMARY_FOR_BUILDLIFE =
        "BUILD_LIFE_WORKFLOW_SUMMARY_FOR_BUILDLIFE";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW";
    private static final String ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY =
        "ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY";
    private static final String RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY =
        "RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY";
    private static final String BUILD_LIFE_STAMP_SUMMARY =
        "BUILD_LIFE_STAMP_SUMMARY";
    private static final String GET_BUILD_LIFE_SUMMARY_BY_ID =
        "GET_BUILD_LIFE_SUMMARY_BY_ID";
    private static final String GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES =
        "GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES";
    private static final String GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES =
        "GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES";
    private static final String GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES =
        "GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES";

    private static final String PROJECT_FILTER = "PROJECT_FILTER";
    private static final String WORKFLOW_FILTER = "WORKFLOW_FILTER";
    private static final String STAMP_FILTER = "STAMP_FILTER";
    private static final String STATUS_FILTER = "STATUS_FILTER";
    private static final String PROPS_COUNT = "PROPS_COUNT";
    private static final String PROPS_NAME_VALUE = "PROPS_NAME_VALUE";
    private static final String STATUS_NAME_FILTER = "STATUS_NAME_FILTER";
    private static final String BL_BEFORE_DATE = "BL_BEFORE_DATE_FILTER";
    private static final String BL_AFTER_DATE = "BL_AFTER_DATE_FILTER";
    private static final String SCHEDULED_BEFORE_DATE =
        "SCHEDULED_BEFORE_DATE";
    private static final String SCHEDULED_AFTER_DATE =
        "SCHEDULED_AFTER_DATE";
    private static final String SEARCH_BR_SUMMARY_BY_WORKFLOW =
        "SEARCH_BR_SUMMARY_BY_WORKFLOW";

    /**
     * The field name and the key differ; getStatement receives ARTIFACT_SUMMARY.
     */
    private static final String GET_ARTIFACT_SUMMARY =
        "ARTIFACT_SUMMARY";

    private static final String PROJECT_WORKFLOW_DASHBOARD_SUMMARY =
        "PROJECT_WORKFLOW_DASHBOARD_SUMMARY";
    private static final String LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS =
            "LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS";

    /**
     * Base statement and fragment keys for the two QueryFilter-driven methods. Each FILTER key is
     * appended once per recognised filter field. An ORDER key is appended once for the order field
     * and followed by ASC or DESC.
     */
    private static final String BUILDLIFE_SUMMARY =
        "BUILDLIFE_SUMMARY";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE";
    private static final String BUILDLIFE_SUMMARY_FOR_WORKFLOW =
        "BUILDLIFE_SUMMARY_FOR_WORKFLOW";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME =
        "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS";
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS =
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS";
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS =
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS";


    /**
     * @param project if null, search in all projects
     * @param status if null, search for all statuses
     * @param start inclusive, must be > 0, null for start at 1st result
     * @param quantity if null, find all results
     * @throws PersistenceException
     */
    public StatusSummary[] getStatusSummaryHistory(Project project, Status status, Integer start, Integer quantity)
    throws PersistenceException {
        // Rows are collected into a list because their number is only known after reading, then
        // copied into an array. An empty result gives a zero-length array, so callers never
        // receive null from this method.
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // A null project or status becomes a null id, which is what makes
            // prepareStatusSummaryHistoryStatement choose among its four statements.
            pstmt = prepareStatusSummaryHistoryStatement(
                    project == null ? null : project.getId(),
                    status == null ? null : status.getId());
            rs = pstmt.executeQuery();

            // Seek to the start position if it is specified
            // seeking starts at row 1
            if ((start != null) && (start > 0)) {
                // absolute() needs a scrollable cursor, which is why every history statement is
                // prepared TYPE_SCROLL_INSENSITIVE. A start of zero or less is treated like null,
                // and reading begins at the first row.
                rs.absolute(start);
            }

            // quantity is compared with the number of summaries already collected, so quantity 5
            // stops after the fifth one and quantity 0 returns an empty array. When it is null,
            // reading continues until the cursor runs out.
            while (rs.next() && ((quantity == null) || (statusSummaryList.size() < quantity))) {
                StatusSummary ss = restoreStatusSummary(rs);
                statusSummaryList.add(ss);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            // Runs on success and on failure, so the statement built by the prepare helper is
            // released even when restoreStatusSummary throws.
            close(rs, pstmt);
        }

        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);

        return result;
    }

    /**
     * Counts by scrolling: last() moves to the final row and getRow() reports its 1-based number,
     * so 37 matching rows give 37. With no rows, last() returns false and getRow() reports 0. It
     * uses the same statement choice as getStatusSummaryHistory, so the count matches the rows
     * that method can page through.
     */
    public Integer getStatusSummaryHistoryCount(Long projectId, Long statusId) throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            pstmt = prepareStatusSummaryHistoryStatement(projectId, statusId);
            rs = pstmt.executeQuery();
            rs.last();
            result = rs.getRow();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Chooses one of four statements from which ids are present. Only the two branches without a
     * project id bind the viewable-project list; a given project id is trusted as is. The returned
     * statement is open, and the caller must close it.
     */
    private PreparedStatement prepareStatusSummaryHistoryStatement(Long projectId, Long statusId)
    throws SQLException, PersistenceException {
        PreparedStatement pstmt = null;
        // With both ids present, placeholder 1 is the project and placeholder 2 the status.
        if ((projectId != null) && (statusId != null)) {
            pstmt = getConnection().prepareStatement(
                    getStatement(PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, projectId);
            pstmt.setLong(2, statusId);
        }
        else {
            if (projectId != null) {
                pstmt = getConnection().prepareStatement(
                        getStatement(PROJECT_STATUS_SUMMARY_HISTORY),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId);
            }
            else if (statusId != null) {
                // Status alone: the status id takes placeholder 1 and the security list starts at
                // 2, so the stored statement must place its status condition before the security
                // placeholders.
                List<String> securityParams = getParametersForViewableProjectSecurityCheck();
                pstmt = getConnection().prepareStatement(
                        getStatementWithSecurityParameters(STATUS_SUMMARY_HISTORY),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, statusId);
                DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            }
            else {
                // With neither id, the security list is the only bound value, starting at
                // placeholder 1.
                List<String> securityParams = getParametersForViewableProjectSecurityCheck();
                pstmt = getConnection().prepareStatement(
                        getStatementWithSecurityParameters(ALL_STATUS_SUMMARY_HISTORY),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);
            }
        }

        return pstmt;
    }

    public StatusSummary[] getMostRecentSummaryForEachStatus(Project project)
    throws PersistenceException {
        // project.getId() is called directly, so a null project fails here before any SQL runs.
        return getStatusSummaryForEachStatus(project.getId(), getStatement(SINGLE_STATUS_SUMMARY_FOR_PROJECT));
    }

    public StatusSummary[] getMostRecentSummaryWithActiveWorkflowForEachStatus(Project project)
    throws PersistenceException {
        // Same per-status result shape as the overload above; only the statement key differs, and
        // it excludes inactive workflows.
        return getStatusSummaryForEachStatus(project.getId(), getStatement(SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS));
    }

    public StatusSummary[] getMostRecentSummaryForEachStatus(Workflow workflow)
    throws PersistenceException {
        // Reuses the same helper with a workflow id; the chosen statement decides whether
        // placeholder 1 is matched against a project or a workflow.
        return getStatusSummaryForEachStatus(workflow.getId(), getStatement(SINGLE_STATUS_SUMMARY_FOR_WORKFLOW));
    }

    /**
     * Runs one query per known status on a single prepared statement. Placeholder 1 holds the
     * project or workflow id for every run, and placeholder 2 changes per status. The result
     * therefore has exactly one entry per status returned by StatusFactory, in that order, whether
     * or not any history exists for it.
     */
    private StatusSummary[] getStatusSummaryForEachStatus(long id, String sql)
    throws PersistenceException {
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();

        PreparedStatement pstmt = null;

        try {
            // The full status list is loaded first because its length decides how many times the
            // query runs.
            Status[] statusArray = StatusFactory.getInstance().restoreAll();

            pstmt = getConnection().prepareStatement(sql);
            pstmt.setLong(1, id);

            restoreStatusSummaryForStatusArray(pstmt, statusArray, statusSummaryList);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            // Only the statement is closed here; each per-status result set is closed inside
            // restoreStatusSummaryForStatusArray.
            close(pstmt);
        }

        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);

        return result;
    }

    /**
     * Appends into the caller's list instead of returning one, so the caller controls the final
     * array.
     */
    private void restoreStatusSummaryForStatusArray(
            PreparedStatement pstmt,
            Status[] statusArray,
            List<StatusSummary> statusSummaryList) throws SQLException {
        // Loop through the status values to find instances of each status for the
        // specified project or workflow.
        for (Status status : statusArray) {
            // Only placeholder 2 is rebound, so the id the caller set at placeholder 1 stays in
            // force for every iteration.
            pstmt.setLong(2, status.getId());
            ResultSet rs = pstmt.executeQuery();

            try {
                // Only the first row is used. If the statement returns several rows for one
                // status, the others are ignored, so the statement's ordering decides which row
                // counts as the latest.
                if (rs.next()) {
                    StatusSummary ss = restoreStatusSummary(rs);
                    statusSummaryList.add(ss);
                }
                else {
                    // no status summary exists for this status value,
                    // so just create a transient one with the default values.
                    StatusSummary ss = new StatusSummary(
                            status.getId(),
                            status.getName(),
                            status.getColor(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            false, null, null, null);
                    statusSummaryList.add(ss);
                }
            }
            finally {
                // Closed on every iteration so at most one cursor is open at a time, even when
                // there are many statuses.
                close(rs);
            }
        }
    }

    /**
     * Restore an instance of StatusSummary from
     * the cursor pointing to the current row of the result.
     *
     * @param rs
     * @return the status summary restored from the current row
     * @throws SQLException
     */
    private StatusSummary restoreStatusSummary(ResultSet rs) throws SQLException {
        // Reads the row under the cursor without moving it. getLong returns 0 for SQL NULL, so a
        // missing job trace, build profile, project, build life or workflow id arrives as 0 rather
        // than null.
        StatusSummary result = null;

        Long statusId = rs.getLong("STATUS_ID");
        String statusName = rs.getString("STATUS_NAME");
        String statusColor = rs.getString("STATUS_COLOR");
        Long jobTraceId = rs.getLong("JOB_TRACE_ID");
        Date dateAssigned = new Date(rs.getTimestamp("DATE_ASSIGNED").getTime());
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long buildLifeId = rs.getLong("BUILD_LIFE_ID");
        String latestStamp = rs.getString("LATEST_STAMP");
        String workflowName = rs.getString("WORKFLOW_NAME");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        // INACTIVE is stored as a number, and any non-zero value, not only 1, sets the inactive
        // flag.
        boolean inactive = rs.getInt("INACTIVE") != 0;
        result = new StatusSummary(
                statusId,
                statusName,
                statusColor,
                jobTraceId,
                dateAssigned,
                buildProfileId,
                projectId,
                projectName,
                buildLifeId, inactive, latestStamp, workflowId, workflowName);

        return result;
    }

    /**
     * Get an array of active job details with the given list of job statuses.
     * <p>
     * statuses = An array of job statuses.  May not be null or empty.
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum[] statuses, Integer resultLimit)
    throws PersistenceException {
        // The status names are written into the SQL text at $STATUS_VALUES$; only the
        // viewable-project list is bound as parameters, starting at placeholder 1.
        List<ActiveJobDetail> activeJobsList = new ArrayList<ActiveJobDetail>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // A null limit becomes Integer.MAX_VALUE, so the loop below is bounded only by the rows
        // returned.
        if (resultLimit == null) {
            resultLimit = Integer.MAX_VALUE;
        }

        try {

            // quote the status value strings and add them to the query
            StringBuilder sbStatuses = new StringBuilder();
            // Builds a comma-separated list of single-quoted names with no trailing separator; two
            // statuses named X and Y give 'X', 'Y'. An empty array leaves the list empty.
            for (int i = 0; i < statuses.length; i++) {
                sbStatuses.append("'").append(statuses[i].getName()).append("'");
                if (i < statuses.length - 1) {
                    sbStatuses.append(", ");
                }
            }

            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String sql = getStatementWithSecurityParameters(ACTIVE_JOBS_BY_STATUS)
                .replace("$STATUS_VALUES$", sbStatuses.toString());

            pstmt = getConnection().prepareStatement(sql);
            DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);

            rs = pstmt.executeQuery();

            int rowCount = 0;
            // rowCount++ runs only after next() succeeds and compares the old value. With a limit
            // of 2, rows one and two pass (0 < 2, 1 < 2) and the third fails (2 < 2), so exactly
            // the limit is returned. A limit of zero or below returns nothing.
            while (rs.next() && rowCount++ < resultLimit) {
                ActiveJobDetail ss = restoreActiveJobDetail(rs);
                activeJobsList.add(ss);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        ActiveJobDetail[] result = new ActiveJobDetail[activeJobsList.size()];
        activeJobsList.toArray(result);

        return result;
    }

    /**
     * Start and end timestamps are converted only when present and otherwise stay null. The id
     * columns other than ID go through DaoSqlHelper.readLong, while ID is read with getLong
     * directly.
     */
    private ActiveJobDetail restoreActiveJobDetail(ResultSet rs) throws SQLException {
        ActiveJobDetail result = null;

        Date jobTraceStartDate = null;
        Date jobTraceEndDate = null;

        Long jobTraceId = rs.getLong("ID");
        Timestamp startTime = rs.getTimestamp("START_DATE");
        Timestamp endTime = rs.getTimestamp("END_DATE");

        if (startTime != null) {
            jobTraceStartDate = new Date(startTime.getTime());
        }
        if (endTime != null) {
            jobTraceEndDate = new Date(endTime.getTime());
        }

        Long buildProfileId = DaoSqlHelper.readLong(rs, "BUILD_PROFILE_ID");
        Long projectId = DaoSqlHelper.readLong(rs, "PROJECT_ID");
        Long workflowId = DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
        Long workflowCaseId = DaoSqlHelper.readLong(rs, "WORKFLOW_CASE_ID");
        String projectName = rs.getString("PROJECT_NAME");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String jobName = rs.getString("JOB_NAME");
        String agentName = rs.getString("AGENT_NAME");
        String stepName = rs.getString("STEP_NAME");
        String statusName = rs.getString("STATUS");

        JobStatusEnum jobStatus = JobStatusEnum.getEnum(statusName);
        Long buildLifeId = DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");

        result = new ActiveJobDetail(
                jobTraceId,
                jobTraceStartDate,
                jobTraceEndDate,
                buildProfileId,
                buildLifeId,
                projectId,
                workflowId,
                workflowCaseId,
                projectName,
                workflowName,
                jobName,
                agentName,
                stepName,
                jobStatus);
        return result;
    }

    /**
     * Get a list of BuildLifeWorkflowCaseSummary by reference to a project and status.
     * If projectId is null then get BuildLifeWorkflowCaseSummary for all projects to which the user has permission.
     *
     * @param projectId if null, search in all projects
     * @param status if null, search for all statuses
     * @param start inclusive, must be > 0, null for start at 1st result
     * @param quantity if null, find all results
     * @param includeInactive include BLWFSummaries from inative workflows
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, String status, Integer start, Integer quantity, boolean includeInactive)
    throws PersistenceException {
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // Statement choice and binding are shared with getBuildLifeWorkflowSummariesCount, so
            // the count reflects the same rows this method pages through.
            pstmt = prepareWorkflowSummaryStatement(projectId, status, includeInactive);

            rs = pstmt.executeQuery();
            int rowCount = 0;
            // Paging is done by counting, not with absolute(). start is a zero-based number of
            // rows to skip: start 10 with quantity 5 passes over rows 0 to 9 and restores rows 10
            // to 14. The skipped rows are still fetched from the database.
            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Get a list of BuildLifeWorkflowCaseSummary by reference to a project and date range.
     * If projectId is null then get BuildLifeWorkflowCaseSummary for all projects to which the user has permission.
     * @param projectId if null, search in all projects
     * @param startDate inclusive
     * @param endDate inclusive
     * @param includeInactive include BLWFSummaries from inative workflows
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, Date startDate, Date endDate, boolean includeInactive)
    throws PersistenceException {
        // There is no paging; every row in the range is returned. Both dates are dereferenced with
        // getTime, so neither may be null.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // With a project id, the query is limited to that project and no viewable-project
            // values are bound; includeInactive picks the ALL or ACTIVE key.
            if (projectId != null) {
                if (includeInactive) {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                // Placeholders 1 to 3 take the project id, the start date and the end date, in
                // that order.
                pstmt.setLong(1, projectId);
                pstmt.setTimestamp(2, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(3, new Timestamp(endDate.getTime()));
            }
            else {
                // Without a project, the user's viewable projects are fetched so that only rows
                // from projects they may see are returned.
                List<String> securityParams = getParametersForViewableProjectSecurityCheck();
                if (includeInactive) {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                // query statement has a variable number of arguments for project security checks, so they must come last
                pstmt.setTimestamp(1, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(2, new Timestamp(endDate.getTime()));
                // The security list starts at placeholder 3, right after the two dates.
                DaoSqlHelper.setStringCollection(pstmt, 3, securityParams);
            }

            rs = pstmt.executeQuery();
            while (rs.next()) {
                BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                buildLifeSummaryList.add(bls);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Get a list of BuildLifeWorkflowCaseSummary by reference to a workflow.
     * @param workflowId may not be null
     * @param start inclusive, must be > 0, null for start at 1st result
     * @param quantity if null, find all results
     * @param includeInactive include BLWFSummaries from inative workflows
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByWorkflow(Long workflowId, Integer start, Integer quantity, boolean includeInactive)
    throws PersistenceException {
        // Uses the same skip-and-take paging as getBuildLifeWorkflowSummaries. The workflow id is
        // the only bound value, and no viewable-project list is added.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            String statementName = null;

            if (includeInactive) {
                statementName = ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW;
            }
            else {
                statementName = ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW;
            }

            pstmt = getConnection().prepareStatement(
                    getStatement(statementName),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // setLong unboxes workflowId, so a null id throws before the query runs.
            pstmt.setLong(1, workflowId);

            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Get a BuildLifeWorkflowCaseSummary by reference to the particular BuildLife
     * causing the BuildLifeWorkflowCase containing this result to be created
     * @param buildLifeId
     * @return single Summary or null
     */
    public BuildLifeWorkflowCaseSummary getBuildLifeWorkflowSummaryForBuildLife(Long buildLifeId)
    throws PersistenceException {
        // Takes the first matching row only and returns null when none exists. No viewable-project
        // values are bound.
        BuildLifeWorkflowCaseSummary bls = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = getConnection().prepareStatement(
                    getStatement(BUILD_LIFE_WORKFLOW_SUMMARY_FOR_BUILDLIFE),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, buildLifeId);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                bls = restoreBuildLifeWorkflowSummary(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return bls;
    }

    /**
     * Get the number of BuildLifeWorkflowCaseSummary items referring to the given workflow.
     *
     * @param workflowId Will restore sumamries relating to this id. May not be null.
     * @return
     * @throws PersistenceException
     */
    public Integer getBuildLifeWorkflowSummariesByWorkflowCount(Long workflowId) throws PersistenceException {
        // Counts by stepping through every row, so an empty result gives 0. Because the rows
        // themselves are counted, a statement that returned a single aggregate row would report 1.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            pstmt = getConnection().prepareStatement(
                    getStatement(COUNT_BUILD_LIFE_WORKFLOW_SUMMARIES),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, workflowId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summaries from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Get a list of BuildLifeWorkflowCaseSummary by reference to an originating workflow.
     * @param workflowId may not be null
     * @param start inclusive, must be > 0, null for start at 1st result
     * @param quantity if null, find all results
     * @param includeInactive include BLWFSummaries from inative workflows
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByOriginatingWorkflow(Long workflowId, Integer start, Integer quantity,
            boolean includeInactive)
    throws PersistenceException {
        // Same skip-and-take paging as the by-workflow method, but keyed on the originating
        // workflow; includeInactive picks the ALL or ACTIVE statement.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            if (includeInactive) {
                pstmt = getConnection().prepareStatement(
                        getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            else {
                pstmt = getConnection().prepareStatement(
                        getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }

            pstmt.setLong(1, workflowId);

            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * @param projectId if null, search in all projects
     * @param status if null, search for all statuses
     * @param includeInactive include BLWFSummaries from inative workflows
     */
    public Integer getBuildLifeWorkflowSummariesCount(Long projectId, String status, boolean includeInactive)
    throws PersistenceException {
        // Takes the same arguments as the paged query and counts every row, so it reports the
        // total before start and quantity are applied.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            pstmt = prepareWorkflowSummaryStatement(projectId, status, includeInactive);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Picks one of eight statements from three choices: whether a project is given, whether
     * inactive workflows are included, and whether a status is given. index tracks the next free
     * placeholder, so the status lands after whatever was bound first: at 2 after a project id, or
     * after the viewable-project list.
     */
    private PreparedStatement prepareWorkflowSummaryStatement(Long projectId, String status,
            boolean includeInactive)
    throws SQLException, PersistenceException {
        PreparedStatement pstmt = null;
        // A status that is null, empty or only whitespace is ignored, and the statement without a
        // status filter is used.
        boolean useStatus = !StringUtils.isBlank(status);

        int index = 1;
        if (projectId != null) {
            if (includeInactive) {
                if (useStatus) {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
            }
            else {
                if (useStatus) {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_STATUS),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
            }

            pstmt.setLong(index, projectId);
            index++;
        }
        else {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();

            if (includeInactive) {
                if (useStatus) {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ALL_BUILD_LIFE_WORKFLOW_SUMMARY),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
            }
            else {
                if (useStatus) {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_STATUS),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = getConnection().prepareStatement(
                            getStatementWithSecurityParameters(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
            }

            // The return value of setStringCollection is used as the placeholder for the status,
            // so the status always follows the last security value.
            index = DaoSqlHelper.setStringCollection(pstmt, index, securityParams);
        }

        if (useStatus) {
            pstmt.setString(index, status);
        }

        return pstmt;
    }

    /**
     * Shared by every method that returns BuildLifeWorkflowCaseSummary, so each of their
     * statements must select these exact column names. Numeric ids come from getLong and are 0
     * when the column is null.
     */
    private BuildLifeWorkflowCaseSummary restoreBuildLifeWorkflowSummary(ResultSet rs) throws SQLException {
        BuildLifeWorkflowCaseSummary result = null;
        Long buildLifeId = rs.getLong("BUILD_LIFE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        String status = rs.getString("STATUS");
        Long caseId = rs.getLong("CASE_ID");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String latestStamp = rs.getString("LATEST_STAMP");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");
        Timestamp endTimestamp = rs.getTimestamp("END_DATE");
        // The flag is inverted here: an INACTIVE value of 0 means active, and the summary receives
        // isActive rather than inactive.
        boolean isActive = rs.getInt("INACTIVE") == 0;
        // REQUESTER_TYPE is converted with RequestSourceEnum.valueOf, so the column must hold a
        // value that method accepts, or the whole restore fails.
        RequestSourceEnum requestSource = RequestSourceEnum.valueOf(
                rs.getString("REQUESTER_TYPE"));
        Long userId = rs.getLong("USER_ID");
        String userName = rs.getString("USER_NAME");

        Date startDate = null;
        Date endDate = null;

        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }
        if (endTimestamp != null) {
            endDate = new Date(endTimestamp.getTime());
        }
        // A missing user name is replaced with the text unknown, so the summary never carries a
        // null name.
        if (userName == null) {
            userName = "unknown";
        }

        result = new BuildLifeWorkflowCaseSummary(buildLifeId,
                isActive,
                projectId,
                projectName,
                WorkflowStatusEnum.getEnum(status),
                startDate,
                endDate,
                caseId,
                workflowId,
                workflowName,
                latestStamp,
                requestSource,
                userId,
                userName);

        return result;
    }

    public BuildLifeActivitySummary[] getRunningBuildLifeActivitySummaries()
    throws PersistenceException {
        // Keeps one summary per build life. The first row seen for a build life id wins, and later
        // rows for it are dropped, so the query's row order decides which case is shown. The map
        // only records which ids are taken; the list keeps the output order.
        List<BuildLifeActivitySummary> buildLifeSummaryList = new ArrayList<BuildLifeActivitySummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();

            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters(RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);
            rs = pstmt.executeQuery();

            Map<Long, BuildLifeActivitySummary> summaryMap = new HashMap<Long, BuildLifeActivitySummary>();

            while (rs.next()) {
                // Every row triggers the permission lookups in restoreBuildLifeActivitySummary,
                // including rows that are then discarded as duplicates.
                BuildLifeActivitySummary summary = restoreBuildLifeActivitySummary(rs);
                if (!summaryMap.containsKey(summary.getBuildLifeId())) {
                    summaryMap.put(summary.getBuildLifeId(), summary);
                    buildLifeSummaryList.add(summary);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeActivitySummary[] result = new BuildLifeActivitySummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    public BuildLifeActivitySummary[] getActiveBuildLifeActivitySummaries()
    throws PersistenceException {
        // Groups by workflow case id rather than by build life id. When a case appears more than
        // once, the first row is kept unless a later row can be aborted and the kept one cannot.
        List<BuildLifeActivitySummary> buildLifeSummaryList = new ArrayList<BuildLifeActivitySummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();

            pstmt = getConnection().prepareStatement(
                    getStatementWithSecurityParameters(ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);
            rs = pstmt.executeQuery();

            Map<Long, BuildLifeActivitySummary> summaryMap = new HashMap<Long, BuildLifeActivitySummary>();

            while (rs.next()) {
                BuildLifeActivitySummary summary = restoreBuildLifeActivitySummary(rs);
                // Looked up by case id, so rows from different build lives that share a case
                // compete for the same slot.
                BuildLifeActivitySummary existingSummary = summaryMap.get(summary.getCaseId());

                if (existingSummary != null) {

                    // For the same case, prefer a summary the user can abort
                    // over one they cannot
                    if (!existingSummary.getCanAbort() && summary.getCanAbort()) {
                        summaryMap.put(summary.getCaseId(), summary);
                        // The old entry is removed and the new one appended, so a swapped case
                        // moves to the end of the output. For example, rows for cases 7, 8 and 7,
                        // where only the second 7 can be aborted, return 8 then 7.
                        buildLifeSummaryList.remove(existingSummary);
                        buildLifeSummaryList.add(summary);
                    }

                }
                else {
                    summaryMap.put(summary.getCaseId(), summary);
                    buildLifeSummaryList.add(summary);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeActivitySummary[] result = new BuildLifeActivitySummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Besides mapping the row, it queries Authority for the current user. It checks WORKFLOW_RUN
     * on this row's workflow, and the global WORKFLOW_PRIORITIZE only if that first check passed.
     * The run permission is passed for two constructor arguments, one of which
     * getActiveBuildLifeActivitySummaries reads back through getCanAbort.
     */
    private BuildLifeActivitySummary restoreBuildLifeActivitySummary(ResultSet rs) throws SQLException, PersistenceException {
        BuildLifeActivitySummary result = null;
        Long buildLifeId = rs.getLong("BUILD_LIFE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long caseId = rs.getLong("CASE_ID");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String status = rs.getString("STATUS");
        // The stamp comes from LATEST_STAMP_VALUE here, unlike LATEST_STAMP in the other mappers,
        // so the activity statements must use this alias.
        String latestStamp = rs.getString("LATEST_STAMP_VALUE");
        // PRIORITY is read as an int, so SQL NULL becomes 0 before WorkflowPriorityEnum.getEnum
        // maps it.
        int priority = rs.getInt("PRIORITY");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");

        Handle workflowHandle = new Handle(Workflow.class, workflowId);
        boolean hasPermission = Authority.getInstance().hasPermission(workflowHandle, UBuildAction.WORKFLOW_RUN);

        // Because of short-circuit evaluation, the prioritize check is skipped and canPrioritize
        // is false whenever run permission is missing.
        boolean canPrioritize = hasPermission && Authority.getInstance().hasPermission(UBuildAction.WORKFLOW_PRIORITIZE);

        Date startDate = null;

        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }

        result = new BuildLifeActivitySummary(
                buildLifeId,
                projectId,
                projectName,
                caseId,
                workflowId,
                workflowName,
                WorkflowStatusEnum.getEnum(status),
                latestStamp,
                WorkflowPriorityEnum.getEnum(priority),
                startDate,
                hasPermission,
                hasPermission,
                canPrioritize);

        return result;
    }

    /**
     * Find a list of BuildLifeRequestSummary objects for the given search criteria.
     *
     * @param projectId Will restore summaries relating to this id. May be null, in which case summaries from all projects will be returned.
     * @param statusName Will restore summaries relating to this status. May be null.
     * @param requester Handle of either a User or Schedule, whose id is to be searched for. May be null.
     * @param start Offset into the result list from which to start returning elements. May be null.
     * @param quantity Quantity of build request summaries to return. May be null to return all available.
     * @return Zero or more BuildLifeRequestSummary objects.
     * @throws PersistenceException
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(
            Long projectId,
            String statusName,
            Handle requester,
            Integer start,
            Integer quantity)
    throws PersistenceException {

        // The statement key is a literal, shared with the _COUNT variant used by the count method,
        // and prepareBuildRequestSummaryStatement adds the filters. The nested try blocks close
        // the result set first and then the statement, each in its own finally, so a failure while
        // reading still releases both.
        List<BuildLifeRequestSummary> buildLifeRequestSummaryList = new ArrayList<BuildLifeRequestSummary>();

        try {
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement(
                    "SEARCH_BUILD_LIFE_REQUEST_SUMMARY", projectId, statusName,
                    requester);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {

                    // absolute() relies on the scrollable statement that
                    // prepareBuildRequestSummaryStatement creates. A start of zero or below skips
                    // the seek, and reading begins at the first row.
                    if ((start != null) && (start > 0)) {
                        rs.absolute(start);
                    }

                    while (rs.next()
                            && ((quantity == null) || (buildLifeRequestSummaryList
                                    .size() < quantity)))
                        buildLifeRequestSummaryList.add(restoreBuildLifeRequestSummary(rs));

                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life request summary from database",
                    e);
        }
        // Passing a zero-length array lets toArray allocate one of the right size; an empty list
        // gives an empty array.
        return buildLifeRequestSummaryList.toArray(new BuildLifeRequestSummary[0]);
    }

    /**
     * @param props a hash map of properties to filter by
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(
            Long projectId,
            Long workflowId,
            String statusName,
            Handle requester,
            String stamp,
            Date beforeDate,
            Date afterDate,
            Map<String, String>
            props,
            Integer start,
            Integer quantity)
    throws PersistenceException {

        // Adds workflow, stamp, date-window and property filters to the same base statement; start
        // and quantity work as in the shorter overload.
        List<BuildLifeRequestSummary> buildLifeRequestSummaryList = new ArrayList<BuildLifeRequestSummary>();

        try {
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement(
                    "SEARCH_BUILD_LIFE_REQUEST_SUMMARY", projectId, statusName,
                    requester, beforeDate, afterDate, workflowId, stamp, props);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {

                    if ((start != null) && (start > 0)) {
                        rs.absolute(start);
                    }

                    while (rs.next()
                            && ((quantity == null) || (buildLifeRequestSummaryList
                                    .size() < quantity)))
                        buildLifeRequestSummaryList.add(restoreBuildLifeRequestSummary(rs));

                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life request summary from database",
                    e);
        }
        return buildLifeRequestSummaryList.toArray(new BuildLifeRequestSummary[0]);
    }

    /**
     * Get the number of BuildRequestSummary items referring to the given search criteria.
     *
     * @param projectId Will restore summaries relating to this id. May be null, in which case summaries from all projects will be returned.
     * @param statusName Will restore summaries relating to this status. May be null.
     * @param requester Handle of either a User or Schedule, whose id is to be searched for. May be null.
     * @return the number of matches
     * @throws PersistenceException
     */
    public Integer getBuildLifeRequestSummariesCount(
            Long projectId,
            String statusName,
            Handle requester)
    throws PersistenceException {

        // The count is the number of rows the _COUNT statement returns, read by moving to the last
        // row. An empty result gives 0 because getRow() reports 0 when there is no current row.
        int result;

        try {
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement(
                    "SEARCH_BUILD_LIFE_REQUEST_SUMMARY_COUNT", projectId, statusName,
                    requester);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {
                    rs.last();

                    result = rs.getRow();
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        return result;
    }

    /**
     * Builds the WHERE text and the value list side by side. Each optional filter appends its
     * fragment and, in the same step, its values, so the nth value in params belongs to the nth
     * placeholder in the filter text. The viewable-project list is added last, as one element.
     */
    private PreparedStatement prepareBuildRequestSummaryStatement(
            String statementName,
            Long projectId,
            String statusName,
            Handle requester)
    throws SQLException, PersistenceException {

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        // The viewable-project placeholders are already in this text; only @WHERE_CLAUSE@ is still
        // open, and it is filled when the statement is prepared.
        String queryString = getStatementWithSecurityParameters(statementName);

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        PreparedStatement pstmt;

        if (projectId != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_PROJECT"));
            params.add(projectId);
        }

        if (statusName != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_STATUS"));
            params.add(statusName);
        }

        if (requester != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_REQUESTER"));
            // The requester filter takes two values, the handle's target class and then its id.
            params.add(requester.getTargetClass());
            params.add(requester.getId());
        }

        // Added after every filter value, so the statement's security placeholders must come after
        // @WHERE_CLAUSE@ for the values to line up.
        params.add(securityParams);

        // Ownership guard: if setParameters throws, the finally block closes the new statement
        // before the exception propagates. On success the flag is cleared, and the caller becomes
        // responsible for closing it.
        boolean doCloseStatement = true;

        // String.replace substitutes every occurrence of the token literally, without any regex
        // handling.
        pstmt = getConnection().prepareStatement(queryString.replace("@WHERE_CLAUSE@",whereClause),
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            setParameters(pstmt, params);
            doCloseStatement = false;
        }
        finally {
            if (doCloseStatement) {
                close(pstmt);
            }
        }
        return pstmt;
    }

    /**
     * Extends the four-filter version with a date window, stamp, workflow and properties.
     * Fragments and values are added in this fixed order: project, status, requester, before date,
     * after date, stamp, workflow, properties, then the security list.
     */
    private PreparedStatement prepareBuildRequestSummaryStatement(
            String statementName,
            Long projectId,
            String statusName,
            Handle requester,
            Date beforeDate,
            Date afterDate,
            Long workflowId,
            String stamp,
            Map<String, String> props)
    throws SQLException, PersistenceException {

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String queryString = getStatementWithSecurityParameters(statementName);

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        PreparedStatement pstmt;

        if (projectId != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_PROJECT"));
            params.add(projectId);
        }

        if (statusName != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_STATUS"));
            params.add(statusName);
        }

        if (requester != null) {
            whereClause.append(" ");
            whereClause.append(getStatement("SEARCH_BR_SUMMARY_BY_REQUESTER"));
            params.add(requester.getTargetClass());
            params.add(requester.getId());
        }

        if (beforeDate != null) {
            whereClause.append(" ");
            // The date, stamp and property fragments get an AND prefix here, while the project,
            // status, requester and workflow fragments are appended exactly as stored.
            whereClause.append("AND " + getStatement(SCHEDULED_BEFORE_DATE));
            params.add(new Timestamp(beforeDate.getTime()));
        }

        if (afterDate != null) {
            whereClause.append(" ");
            whereClause.append("AND " + getStatement(SCHEDULED_AFTER_DATE));
            params.add(new Timestamp(afterDate.getTime()));
        }

        // An empty stamp counts as no stamp. Unlike the build life builders, this one does not
        // translate * or . in the stamp.
        if (stamp != null && !"".equals(stamp)) {
            whereClause.append(" ");
            whereClause.append("AND " + getStatement(STAMP_FILTER));
            params.add(stamp);
        }

        if (workflowId != null) {
            whereClause.append(" ");
            whereClause.append(getStatement(SEARCH_BR_SUMMARY_BY_WORKFLOW));
            params.add(workflowId);
        }

        // One PROPS_NAME_VALUE copy per entry, joined by OR, is put into PROPS_COUNT at @PROPS@,
        // and each entry contributes its name and then its value. The number of entries is bound
        // last. For example, two properties give X OR X with values k1, v1, k2, v2 and then 2.
        if (props != null && props.size() != 0) {
            String stmt = " AND " + getStatement(PROPS_COUNT);
            String propsVals = getStatement(PROPS_NAME_VALUE);
            boolean notFirst = false;
            for (Map.Entry<String, String> prop : props.entrySet()) {
                if (notFirst) {
                    // The OR list and the bound values come from the same loop, so the map's
                    // iteration order keeps each name next to its own value.
                    propsVals += " OR " + getStatement(PROPS_NAME_VALUE);
                }
                else {
                    notFirst = true;
                }
                params.add(prop.getKey());
                params.add(prop.getValue());
            }
            stmt = stmt.replace("@PROPS@", propsVals);
            whereClause.append(stmt);
            params.add(props.size());
        }

        params.add(securityParams);

        boolean doCloseStatement = true;

        pstmt = getConnection().prepareStatement(queryString.replace("@WHERE_CLAUSE@", whereClause),
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            setParameters(pstmt, params);
            doCloseStatement = false;
        }
        finally {
            if (doCloseStatement) {
                close(pstmt);
            }
        }
        return pstmt;
    }

    /**
     * Converts SQLException to PersistenceException itself, so the loops that call it see only
     * that type. A null STATUS leaves the enum null instead of being passed to getEnum.
     */
    private BuildLifeRequestSummary restoreBuildLifeRequestSummary(ResultSet rs)
    throws PersistenceException {
        BuildLifeRequestSummary result = null;

        try {
            String statusString = rs.getString("STATUS");
            BuildRequestStatusEnum status = null;

            if (statusString != null) {
                status = BuildRequestStatusEnum.getEnum(statusString);
            }

            Long buildLifeId = rs.getLong("BUILD_LIFE");
            // getLong returns 0 for SQL NULL, so wasNull is checked right after each read to keep
            // a missing build life, project, workflow or case as null. Each check must follow its
            // own getLong, because wasNull reports only the most recently read column.
            if (rs.wasNull()) {
                buildLifeId = null;
            }

            Long projectId = rs.getLong("PROJECT_ID");
            if (rs.wasNull()) {
                projectId = null;
            }
            Long workflowId = rs.getLong("WORKFLOW_ID");
            if (rs.wasNull()) {
                workflowId = null;
            }
            Long caseId = rs.getLong("CASE_ID");
            if (rs.wasNull()) {
                caseId = null;
            }
            String projectName = rs.getString("PROJECT_NAME");
            String workflowName = rs.getString("WORKFLOW_NAME");
            Timestamp timestamp = rs.getTimestamp("REQUEST_DATE");
            Date requestDate = null;
            if (timestamp != null) {
                requestDate = new Date(timestamp.getTime());
            }
            timestamp = rs.getTimestamp("DELAY_DATE");
            Date delayDate = null;
            if (timestamp != null) {
                delayDate = new Date(timestamp.getTime());
            }
            // ID has no wasNull check, so a null there would arrive as 0.
            Long buildRequestId = rs.getLong("ID");
            boolean inactive = rs.getInt("INACTIVE") != 0;

            result = new BuildLifeRequestSummary(
                    status,
                    buildLifeId,
                    projectId,
                    projectName,
                    workflowId,
                    caseId,
                    workflowName,
                    requestDate,
                    buildRequestId,
                    inactive,
                    delayDate);

            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error loading BuildLifeRequestSummary", e);
        }
    }

    /**
     * Get the stamp summaries for the given Build Life Id.
     *
     * @param buildLifeId Will restore summaries relating to this id. May not be null.
     * @return Zero or more Stamp Summary objects.
     * @throws PersistenceException
     */
    public StampSummary[] getStampSummariesForBuildLife(Long buildLifeId) throws PersistenceException {
        // Returns every stamp row for the build life in query order. No permission or
        // viewable-project check is applied, and the id must be non-null for setLong.
        List<StampSummary> stampSummaryList = new ArrayList<StampSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                    getStatement(BUILD_LIFE_STAMP_SUMMARY));
            pstmt.setLong(1, buildLifeId);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                StampSummary stampSummary = restoreStampSummary(rs);
                stampSummaryList.add(stampSummary);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life stamp summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        StampSummary[] result = new StampSummary[stampSummaryList.size()];
        stampSummaryList.toArray(result);

        return result;
    }

    private StampSummary restoreStampSummary(ResultSet rs)
    throws SQLException {
        StampSummary result = null;

        String stampValue = rs.getString("VALUE");
        // getDate returns a java.sql.Date, which is held here through its java.util.Date
        // supertype.
        Date stampDate = rs.getDate("STAMP_DATE");
        Long jobTraceId = rs.getLong("JOB_TRACE_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");

        result = new StampSummary(stampValue,
                stampDate,
                jobTraceId,
                workflowName);
        return result;
    }

    /**
     * Get a BuildLifeSummary by reference to the unique Build Life Id.
     * @param buildLifeId Will restore summary relating to this id. May not be null.
     * @return Build Life Summary object.
     * @throws PersistenceException
     */
    public BuildLifeSummary getBuildLifeSummary(Long buildLifeId) throws PersistenceException {
        // The permission check runs after the row is mapped and uses the project id from that row,
        // so it covers the project the build life actually belongs to. When no row matches,
        // nothing is checked and null is returned.
        BuildLifeSummary buildLifeSummary = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                    getStatement(GET_BUILD_LIFE_SUMMARY_BY_ID));
            pstmt.setLong(1, buildLifeId);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                buildLifeSummary = restoreBuildLifeSummary0(rs);
            }

            if (buildLifeSummary != null) {
                Handle projectHandle =  new Handle(Project.class, buildLifeSummary.getProjectId());
                // Only SQLException is caught around this call, so anything else the assertion
                // throws reaches the caller unchanged.
                Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return buildLifeSummary;
    }

    /**
     * Get a list of BuildLifeSummary by reference to a project or workflow.
     * Passing null for a project and null for a workflow restore all build life summaries -- this is very costly and discouraged.
     *
     * @param project Will restore summaries relating to this id. May be null, in which case summaries from all projects will be returned!
     * @param workflow Will restore summaries relating to this id. May be null.
     * @param start Offset into the result list from which to start returning elements. May be null.
     * @param quantity Quantity of build life summaries to return. May be null to return all available.
     * @return Zero or more BuildLifeSummary instances.
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, Integer start, Integer quantity)
    throws PersistenceException {
        // Delegates filtering to getBuildLifeSummaryStatement with no status or properties. start
        // is a zero-based skip count, and quantity caps the number of restored rows.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Long projectId = project == null ? null : project.getId();
            Long workflowId = workflow == null ? null : workflow.getId();

            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Get a list of active BuildLifeSummary by reference to a project or workflow.
     * Passing null for a project and null for a workflow restore all build life summaries -- this is very costly and discouraged.
     *
     * @see #getBuildLifeSummaries(Project, Workflow, String, Integer, Integer)
     */
    public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, Integer start, Integer quantity)
    throws PersistenceException {
        // Runs the same statement as getBuildLifeSummaries and drops inactive build lives in Java
        // instead of in SQL.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Long projectId = project == null ? null : project.getId();
            Long workflowId = workflow == null ? null : workflow.getId();

            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);

                    // Inactive rows are dropped after the offset has been counted: start counts
                    // every row, active or not, while quantity counts only the active rows kept.
                    // So start 10 skips the first ten rows of the query even if some of them were
                    // inactive.
                    if (buildLifeSummary.isInactive() == false) {
                        buildLifeSummaryList.add(buildLifeSummary);
                    }
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Get the number of BuildLifeSummary items referring to the given project or workflow.
     * Passing null for a project and null for a workflow restore all build life summaries -- this is very costly and discouraged.
     *
     * @param projectId Will restore summaries relating to this id. May be null.
     * @param workflowId Will restore summaries relating to this id. May be null.
     * @return
     * @throws PersistenceException
     */
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp)
    throws PersistenceException {
        // Steps through every row of the unpaged statement; an empty result gives 0.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Get the number of active BuildLifeSummary items referring to the given project or workflow.
     * Passing null for a project and null for a workflow restore all build life summaries -- this is very costly and discouraged.
     */
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp)
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                // Column 2 is read by position and treated as the inactive flag, and rows where it
                // is false are counted. The select list of GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES
                // must keep that flag second for this count to agree with
                // getActiveBuildLifeSummaries.
                if (rs.getBoolean(2) == false) {
                    result++;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Get the prepared statement to search for build life summaries.
     * Passing null for both search parameters will return all build life summaries to which the user has permission!
     *
     * @param projectId Will restore summaries relating to this id. May be null.
     * @param workflowId Will restore summaries relating to this id. May be null.
     * @param stamp Will restore summaries with the provided stamp value.  May be null.
     * @return The prepared statement that can be used to retrieve build life summaries.
     * @throws SQLException
     * @throws PersistenceException
     */
    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, Long workflowId, String stamp)
    throws SQLException, PersistenceException {
        // Passes a null status, and the four-argument form then supplies null properties, so only
        // project, workflow and stamp can filter.
        return getBuildLifeSummaryStatement(projectId, workflowId, stamp, null);
    }

    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status, Integer start, Integer quantity)
    throws PersistenceException {
        // Same as the seven-argument overload with no property filter.
        return getBuildLifeSummaries(project, workflow, stamp, status, null, start, quantity);
    }

    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status,
            Map<String, String> properties, Integer start, Integer quantity)
    throws PersistenceException {
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Long projectId = project == null ? null : project.getId();
            Long workflowId = workflow == null ? null : workflow.getId();
            Long statusId = status == null ? null : status.getId();

            // The status is filtered by id here, whereas the date-based queries filter by status
            // name.
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Uses the token-template builder getBuildLifeSummaryByDatesStatement instead of the fragment
     * list, and filters status by name; paging is the same skip-and-take as the other methods.
     */
    public BuildLifeSummary[] getBuildLifeSummariesByDates(Project project, Workflow workflow, Date afterDate, Date beforeDate,
            String stamp, String statusName, Map<String, String> properties, Integer start, Integer quantity)
    throws PersistenceException {
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Long projectId = project == null ? null : project.getId();
            Long workflowId = workflow == null ? null : workflow.getId();

            pstmt = getBuildLifeSummaryByDatesStatement(projectId, workflowId, afterDate, beforeDate, stamp, statusName, properties);
            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Binds all six placeholders on every call, possibly with nulls through DaoSqlHelper. No
     * viewable-project list is bound, nothing is paged, and SQLException reaches the caller
     * unwrapped.
     */
    public BuildLifeSummary[] getPreflightBuildLifeSummariesWithDates(Project project, Workflow workflow, Status status, String stamp,
        Date beforeDate, Date afterDate)
    throws SQLException {
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        Long projectId = project == null ? null : project.getId();
        Long workflowId = workflow == null ? null : workflow.getId();
        Long statusId = status == null ? null : status.getId();
        if (stamp != null) {
            // Turns the user's wildcards into SQL LIKE syntax: * becomes % and . becomes _, so
            // 1.2* is sent as 1_2%.
            stamp = stamp.replace('*', '%').replace('.', '_');
        }

        try {
            // col is advanced before each bind, so the debug log shows the same 1-based
            // placeholder number that was just set.
            int col = 0;
            pstmt = getConnection().prepareStatement(
                    getStatement(GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES));

            col++;
            DaoSqlHelper.setLong(pstmt, col, projectId);
            if (log.isDebugEnabled()) log.debug(col + " = " + projectId);
            col++;
            DaoSqlHelper.setLong(pstmt, col, workflowId);
            if (log.isDebugEnabled()) log.debug(col + " = " + workflowId);
            col++;
            DaoSqlHelper.setLong(pstmt, col, statusId);
            if (log.isDebugEnabled()) log.debug(col + " = " + statusId);
            col++;
            DaoSqlHelper.setString(pstmt, col, stamp);
            if (log.isDebugEnabled()) log.debug(col + " = " + stamp);
            col++;
            DaoSqlHelper.setTimestamp(pstmt, col, beforeDate);
            if (log.isDebugEnabled()) log.debug(col + " = " + beforeDate);
            col++;
            DaoSqlHelper.setTimestamp(pstmt, col, afterDate);
            if (log.isDebugEnabled()) log.debug(col + " = " + afterDate);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                buildLifeSummaryList.add(buildLifeSummary);
            }
        }
        finally {
            close(rs, pstmt);
        }

        return buildLifeSummaryList.toArray(new BuildLifeSummary[0]);
    }

    /**
     * Find a list of BuildLifeSummary objects for the given search criteria and project.
     *
     * @param project The project for which the user is filtering.
     * @param filter A QueryFilter object containing the search criteria for the results.
     * @return Zero or more BuildLifeWorkflowCaseSummary objects.
     * @throws PersistenceException
     * @throws SQLException
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndProject(
            Project project,
            QueryFilter filter)
    throws SQLException, PersistenceException {

        // Builds the SQL by appending to BUILDLIFE_SUMMARY: one fragment per recognised filter,
        // then one order fragment. The project id is bound first, followed by the filter values in
        // the order they were collected. It then seeks to the requested page and reports the full
        // match count through rs.last().
        QueryResult<BuildLifeWorkflowCaseSummary> result = new QueryResult<BuildLifeWorkflowCaseSummary>(filter);
        List<BuildLifeWorkflowCaseSummary> resultList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        // Expanding on the statement.
        String statement = getStatement(BUILDLIFE_SUMMARY);

        // Processing the filter
        ArrayList<Object> substitutions = new ArrayList<Object>();

        for (QueryFilter.Filter field : filter.getFilters()) {
            String fieldName = field.getFieldName();
            // Only the first value of each filter is used, and it is cast to String, so a value of
            // another type throws ClassCastException.
            String filterValue = (String) field.getValues().get(0);

            if ("id".equals(fieldName)) {
                // Long.valueOf parses id filters, so a non-numeric value throws
                // NumberFormatException before any SQL runs.
                substitutions.add(Long.valueOf(filterValue));
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID);
            } else {
                
                // The recognised text filters are workflowName, stamp, status and user. Any other
                // field name adds nothing to either the SQL or the value list.
                if ("workflowName".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME);
                } else if ("stamp".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
                } else if ("status".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
                } else if ("user".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME);
                }
            }
        }

        // Processing the order
        String orderField = filter.getOrderField();
        // The direction is always computed, but it is used only when a recognised order field is
        // appended.
        String orderType = filter.isDescending() ? "DESC" : "ASC";

        // Order fragments are appended after all filter fragments, so the ordering text always
        // comes last. An unrecognised order field adds no ordering.
        if (orderField != null) {

            if ("id".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID) + " " + orderType;
            } else if ("workflowName".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME) + " " + orderType;
            } else if ("stamp".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP) + " " + orderType;
            } else if ("status".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS) + " " + orderType;
            } else if ("endDate".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE) + " " + orderType;
            } else if ("user".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME) + " " + orderType;
            }
        }

        // Prepared scrollable so the page can be reached with absolute() and the total read with
        // last().
        PreparedStatement stmt = getConnection().prepareStatement(
                statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {

        // Inserting the pre-bound portion of the query
        int index = 0;

        index++;
        // Placeholder 1 always holds the project id; the filter values then start at placeholder
        // 2, in the order their fragments were appended.
        stmt.setLong(index, project.getId());

        // Populate the parameters
        for (Object o : substitutions) {
            // Values are bound by their runtime type: Long for the id filter and String for every
            // other recognised filter, matching what was added above.
            if (o instanceof String) {
                index++;
                stmt.setString(index, (String)o);
            } else if (o instanceof Long) {
                index++;
                stmt.setLong(index, (Long)o);
            }
        }

        rs = stmt.executeQuery();
        // The fetch size is a hint to the driver, set to one page.
        rs.setFetchSize(filter.getRowsPerPage());
        // Page numbers start at 1. Page 3 with 20 rows per page gives firstRow 40, so the cursor
        // is placed on row 40 and the loop reads rows 41 to 60. Page 1 gives 0, and no seek is
        // made.
        int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();

        // Skip the rows of the previous pages; the next row read is firstRow + 1
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }

        // Get the results for the current page.
        for (int i = 0; i < filter.getRowsPerPage() && rs.next(); i++) {
            BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary = restoreBuildLifeWorkflowSummary(rs);
            resultList.add(buildLifeWorkflowCaseSummary);
        }

        // Moving to the last row after the page has been read gives the total number of matches
        // regardless of paging, and an empty result gives 0. A page past the end simply reads
        // nothing.
        rs.last();
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);
        }
        finally {
            // The statement was prepared before this try, so it is closed here together with the
            // result set whatever happens during binding or reading.
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Find a list of BuildLifeSummary objects for the given search criteria and workflow.
     *
     * @param workflow The workflow for which the user is filtering.
     * @param filter A QueryFilter object containing the search criteria for the results.
     * @return Zero or more BuildLifeWorkflowCaseSummary objects.
     * @throws PersistenceException
     * @throws SQLException
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndWorkflow(
            Workflow workflow,
            QueryFilter filter)
    throws SQLException, PersistenceException {

        // Built the same way as restoreForBuildLifeFilterAndProject, but starting from
        // BUILDLIFE_SUMMARY_FOR_WORKFLOW with the workflow id at placeholder 1. It uses the same
        // filter and order keys, and so accepts the same field names.
        QueryResult<BuildLifeWorkflowCaseSummary> result = new QueryResult<BuildLifeWorkflowCaseSummary>(filter);
        List<BuildLifeWorkflowCaseSummary> resultList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        // Expanding on the statement.
        String statement = getStatement(BUILDLIFE_SUMMARY_FOR_WORKFLOW);

        // Processing the filter
        ArrayList<Object> substitutions = new ArrayList<Object>();

        for (QueryFilter.Filter field : filter.getFilters()) {
            String fieldName = field.getFieldName();
            String filterValue = (String) field.getValues().get(0);

            if ("id".equals(fieldName)) {
                // A non-numeric id throws NumberFormatException here before the statement is
                // prepared.
                substitutions.add(Long.valueOf(filterValue));
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID);
            } else {
                
                // The recognised text filters here are workflowName, stamp, status and user; others
                // are ignored.
                if ("workflowName".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME);
                } else if ("stamp".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
                } else if ("status".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
                } else if ("user".equals(fieldName)) {
                    substitutions.add(filterValue);
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME);
                }
            }
        }

        // Processing the order
        String orderField = filter.getOrderField();
        // As in the project version, an order fragment is appended only for id, workflowName,
        // stamp, status, endDate or user.
        String orderType = filter.isDescending() ? "DESC" : "ASC";

        if (orderField != null) {

            if ("id".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID) + " " + orderType;
            } else if ("workflowName".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME) + " " + orderType;
            } else if ("stamp".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP) + " " + orderType;
            } else if ("status".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS) + " " + orderType;
            } else if ("endDate".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE) + " " + orderType;
            } else if ("user".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME) + " " + orderType;
            }
        }

        PreparedStatement stmt = getConnection().prepareStatement(
                statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {

        // Inserting the pre-bound portion of the query
        int index = 0;

        index++;
        // The workflow id is bound at placeholder 1; a null workflow fails on getId.
        stmt.setLong(index, workflow.getId());

        // Populate the parameters
        for (Object o : substitutions) {
            if (o instanceof String) {
                index++;
                stmt.setString(index, (String)o);
            } else if (o instanceof Long) {
                index++;
                stmt.setLong(index, (Long)o);
            }
        }

        rs = stmt.executeQuery();
        rs.setFetchSize(filter.getRowsPerPage());
        // Page 2 with 50 rows per page gives firstRow 50, so the cursor sits on row 50 and the
        // loop reads rows 51 to 100.
        int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();

        // Skip the rows of the previous pages; the next row read is firstRow + 1
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }

        // Get the results for the current page.
        for (int i = 0; i < filter.getRowsPerPage() && rs.next(); i++) {
            BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary = restoreBuildLifeWorkflowSummary(rs);
            resultList.add(buildLifeWorkflowCaseSummary);
        }

        rs.last();
        // The total comes from the last row's number, not from the size of the page, so a caller
        // can compute how many pages exist.
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Drops inactive summaries in Java after start has been applied, as
     * getActiveBuildLifeSummaries does, so start counts inactive rows too.
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesByDates(Project project, Workflow workflow, Date afterDate, Date beforeDate,
            String stamp, String statusName, Map<String, String> properties, Integer start, Integer quantity)
    throws PersistenceException {
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Long projectId = project == null ? null : project.getId();
            Long workflowId = workflow == null ? null : workflow.getId();

            pstmt = getBuildLifeSummaryByDatesStatement(projectId, workflowId, afterDate, beforeDate, stamp, statusName, properties);
            rs = pstmt.executeQuery();
            int rowCount = 0;

            while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
                if ((start == null) || (rowCount >= start)) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);

                    if (buildLifeSummary.isInactive() == false) {
                        buildLifeSummaryList.add(buildLifeSummary);
                    }
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

   public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status,
           Integer start, Integer quantity)
   throws PersistenceException {
       // Same as the seven-argument overload with no property filter.
       return getActiveBuildLifeSummaries(project, workflow, stamp, status, null, start, quantity);
   }

    /**
     * @param properties filter by these props, given as name and value pairs. May be null.
     */
   public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status,
           Map<String, String> properties, Integer start, Integer quantity)
   throws PersistenceException {
       // Status and properties go into the same fragment builder as the count overloads, so a page
       // here and the matching count use identical SQL.
       List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();

       PreparedStatement pstmt = null;
       ResultSet rs = null;

       try {
           Long projectId = project == null ? null : project.getId();
           Long workflowId = workflow == null ? null : workflow.getId();
           Long statusId = status == null ? null : status.getId();

           pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
           rs = pstmt.executeQuery();
           int rowCount = 0;

           while (rs.next() && ((quantity == null) || (buildLifeSummaryList.size() < quantity))) {
               if ((start == null) || (rowCount >= start)) {
                   BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);

                   // Filtering after the offset means quantity limits only the active rows
                   // returned, while start skips rows of either kind.
                   if (buildLifeSummary.isInactive() == false) {
                       buildLifeSummaryList.add(buildLifeSummary);
                   }
               }
               rowCount++;
           }
       }
       catch (SQLException e) {
           throw new PersistenceException("Error restoring build life summary from database", e);
       }
       finally {
           close(rs, pstmt);
       }

       BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
       buildLifeSummaryList.toArray(result);

       return result;
   }

   /**
    * @see {@link #getBuildLifeSummariesCount(Long, Long, String, Long, Map)}
    */
   public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId)
   throws PersistenceException {
       // Passes null properties, which the statement builder turns into an empty map.
       return getBuildLifeSummariesCount(projectId, workflowId, stamp, statusId, null);
   }

   /**
    * @param properties same as {@link #getActiveBuildLifeSummaries(Project, Workflow, String, Status, Map, Integer, Integer)}
    */
   public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId,
           Map<String, String> properties)
   throws PersistenceException {
       PreparedStatement pstmt = null;
       ResultSet rs = null;
       int result = 0;

       try {
           // Counts every row, active or not, with no paging applied.
           pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
           rs = pstmt.executeQuery();

           while (rs.next()) {
               result++;
           }
       }
       catch (SQLException e) {
           throw new PersistenceException("Error restoring build life summary from database", e);
       }
       finally {
           close(rs, pstmt);
       }

       return result;
   }

   /**
    * @see {@link #getActiveBuildLifeSummariesCount(Long, Long, String, Long, Map)}
    */
   public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId)
   throws PersistenceException {
       // Passes null properties, which the statement builder turns into an empty map.
       return getActiveBuildLifeSummariesCount(projectId, workflowId, stamp, statusId, null);
   }

   /**
    * @param properties same as {@link #getActiveBuildLifeSummaries(Project, Workflow, String, Status, Map, Integer, Integer)}
    */
   public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId,
           Map<String, String> properties)
   throws PersistenceException {
       PreparedStatement pstmt = null;
       ResultSet rs = null;
       int result = 0;

       try {
           pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
           rs = pstmt.executeQuery();

           while (rs.next()) {
               // Reads column 2 by position as the inactive flag, as the three-filter count does,
               // so the select order of the statement must keep it second.
               if (rs.getBoolean(2) == false) {
                   result++;
               }
           }
       }
       catch (SQLException e) {
           throw new PersistenceException("Error restoring build life summary from database", e);
       }
       finally {
           close(rs, pstmt);
       }

       return result;
   }

    /**
     * Get the prepared statement to search for build life summaries.
     * Passing null for all search parameters will return all build life summaries to which the user has permission!
     *
     * @param projectId Will restore summaries relating to this id. May be null.
     * @param workflowId Will restore summaries relating to this id. May be null.
     * @param stamp Will restore summaries with the provided stamp value. May be null.
     * @param statusId Will restore summaries with the provided status id value. May be null
     * @return The prepared statement that can be used to retrieve build life summaries.
     * @throws SQLException
     * @throws PersistenceException
     */
    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, Long workflowId, String stamp, Long statusId)
    throws SQLException, PersistenceException {
        // Passes null properties, which the five-argument builder turns into an empty map.
        return getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, null);
    }

    private PreparedStatement getBuildLifeSummaryByDatesStatement(Long projectId, Long workflowId,
            Date afterDate, Date beforeDate, String stamp, String statusName,
            Map<String, String> properties)
    throws SQLException, PersistenceException {
        PreparedStatement pstmt = null;
        if (stamp != null) {
            stamp = stamp.replace('*', '%').replace('.', '_');
        }
        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String stmt = getStatementWithSecurityParameters(GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES);
            int col = 0;

            String propsVals = getStatement(PROPS_NAME_VALUE);
            // useAnd records whether any filter text has been written yet, so the first fragment
            // gets no leading AND and every later one does.
            boolean useAnd = false;

            if (projectId != null) {
                // Project is always handled first, so its fragment never needs an AND prefix and
                // is substituted directly.
                stmt = stmt.replace("@PROJECT@", getStatement(PROJECT_FILTER));
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@PROJECT@", "");
            }

            if (workflowId != null) {
                stmt = insertField(stmt, "@WORKFLOW@", getStatement(WORKFLOW_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@WORKFLOW@", "");
            }

            // A non-null empty stamp still adds the stamp filter here, whereas an empty status
            // name is treated as absent.
            if (stamp != null) {
                stmt = insertField(stmt, "@STAMP@", getStatement(STAMP_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@STAMP@", "");
            }

            if (statusName != null && !statusName.equals("")) {
                stmt = insertField(stmt, "@STATUS@", getStatement(STATUS_NAME_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@STATUS@", "");
            }

            if (beforeDate != null) {
                stmt = insertField(stmt, "@BL_BEFORE_DATE_FILTER@", getStatement(BL_BEFORE_DATE), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@BL_BEFORE_DATE_FILTER@", "");
            }

            if (afterDate != null) {
                stmt = insertField(stmt, "@BL_AFTER_DATE_FILTER@", getStatement(BL_AFTER_DATE), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@BL_AFTER_DATE_FILTER@", "");
            }

            if (properties != null && properties.size() != 0) {
                // The property-count fragment is written with a trailing AND. When there are no
                // properties but some filter was written, a lone AND takes its place, so the
                // template text after @PROPS_COUNT@ is always joined to any filters by AND. With
                // no filters and no properties, the token becomes empty.
                stmt = insertField(stmt, "@PROPS_COUNT@", getStatement(PROPS_COUNT) + " AND ", useAnd);

                // propsVals already holds one name-value fragment, so the loop adds size minus one
                // more: three properties give X OR X OR X.
                for (int i = 1; i < properties.size(); i++) {
                    propsVals += " OR " + getStatement(PROPS_NAME_VALUE);
                }

                stmt = stmt.replace("@PROPS@", propsVals);
            }
            else {

                if (useAnd) {
                    stmt = stmt.replace("@PROPS_COUNT@", " AND ");
                }
                else {
                    stmt = stmt.replace("@PROPS_COUNT@", "");
                }
            }

            // The binding below repeats each condition above in the same order, so a new filter
            // must be added at the same position in both places.
            pstmt = getConnection().prepareStatement(stmt);

            if (projectId != null) {
                col++;
                pstmt.setLong(col, projectId);
            }

            if (workflowId != null) {
                col++;
                pstmt.setLong(col, workflowId);
            }

            if (stamp != null) {
                col++;
                pstmt.setString(col, stamp);
            }

            if (statusName != null && !statusName.equals("")) {
                col++;
                pstmt.setString(col, statusName);
            }

            if (beforeDate != null) {
                col++;
                pstmt.setTimestamp(col, new Timestamp(beforeDate.getTime()));
            }

            if (afterDate != null) {
                col++;
                pstmt.setTimestamp(col, new Timestamp(afterDate.getTime()));
            }

            if (properties != null && properties.size() != 0) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    col++;
                    pstmt.setString(col, entry.getKey());
                    col++;
                    pstmt.setString(col, entry.getValue());
                }

                col++;
                // With n placeholders used before the properties, two properties take n+1 to n+4
                // for their pairs, and the count goes to n+5.
                pstmt.setLong(col, properties.size());
            }

            col++;
            DaoSqlHelper.setStringCollection(pstmt, col, securityParams);

            return pstmt;
        }
        catch (SQLException e) {
            // On a binding failure the statement is closed before the exception is rethrown; on
            // success the caller owns it and must close it.
            close(pstmt);
            throw e;
        }
    }

    private String insertField(String stmt, String token, String replace, boolean useAnd) {
        if (useAnd) {
            stmt = stmt.replace(token, " AND " + replace);
        }
        else {
            stmt = stmt.replace(token, replace);
        }

        return stmt;
    }

    /**
     * Get the prepared statement to search for build life summaries.
     * Passing null for all search parameters will return all build life summaries to which the user has permission!
     *
     * @param projectId Will restore summaries relating to this id. May be null.
     * @param workflowId Will restore summaries relating to this id. May be null.
     * @param stamp Will restore summaries with the provided stamp value. May be null.
     * @param statusId Will restore summaries with the provided status id value. May be null
     * @param properties Will restore summaries with the provided properties. May be null
     * @return The prepared statement that can be used to retrieve build life summaries.
     * @throws SQLException
     * @throws PersistenceException
     */
    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, Long workflowId, String stamp,
            Long statusId, Map<String, String> properties)
    throws SQLException, PersistenceException {
        // Collects one WHERE fragment per present filter and joins them with AND at @FILTERS@.
        // Values are bound afterwards in the same order, followed by the viewable-project list. A
        // null map becomes an empty one, so the property checks below need no null test.
        if (properties == null) {
            properties = Collections.emptyMap();
        }
        if (stamp != null) {
            // Same wildcard translation as the other builders: abc* is sent as abc%.
            stamp = stamp.replace('*', '%').replace('.', '_');
        }

        List<String> whereFragments = new ArrayList<String>();
        if(projectId!=null) {
            whereFragments.add(getStatement(PROJECT_FILTER));
        }
        if(workflowId!=null) {
            whereFragments.add(getStatement(WORKFLOW_FILTER));
        }
        if(stamp!=null) {
            whereFragments.add(getStatement(STAMP_FILTER));
        }
        if(statusId!=null) {
            whereFragments.add(getStatement(STATUS_FILTER));
        }
        if(!properties.isEmpty()) {
            String propFilter = getStatement(PROPS_COUNT);
            // With a separator, StringUtils.repeat places it only between copies, so three
            // properties give X OR X OR X.
            String propVals = StringUtils.repeat(getStatement(PROPS_NAME_VALUE), " OR ", properties.size());
            propFilter = propFilter.replace("@PROPS@", propVals);
            whereFragments.add(propFilter);
        }

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String stmt = getStatementWithSecurityParameters(GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES);
        // With no filters, 1 = 1 keeps the text at @FILTERS@ a complete condition, and the query
        // returns every row the security check allows.
        if(whereFragments.isEmpty())
            whereFragments.add("1 = 1");
        stmt = stmt.replace("@FILTERS@", StringUtils.join(whereFragments, " AND "));

        PreparedStatement pstmt = getConnection().prepareStatement(stmt);
        try {
            int col = 0;
            if(projectId!=null) {
                col++;
                pstmt.setLong(col, projectId);
            }
            if(workflowId!=null) {
                col++;
                pstmt.setLong(col, workflowId);
            }
            if(stamp!=null) {
                col++;
                pstmt.setString(col, stamp);
            }
            if(statusId!=null) {
                col++;
                pstmt.setLong(col, statusId);
            }
            if(!properties.isEmpty()) {
                for(Map.Entry<String, String> entry : properties.entrySet()) {
                    col++;
                    pstmt.setString(col, entry.getKey());
                    col++;
                    pstmt.setString(col, entry.getValue());
                }
                col++;
                // For example, a project filter and two properties bind the project at 1, the
                // names and values at 2 to 5, the count 2 at 6, and the security list from 7.
                pstmt.setLong(col, properties.size());
            }

            col++;
            DaoSqlHelper.setStringCollection(pstmt, col, securityParams);

            return pstmt;
        } catch (SQLException e){
            // Closed only on failure; the successful path returns the open statement for the
            // caller to close.
            close(pstmt);
            throw e;
        }
    }

    /**
     * Shared mapper for every BuildLifeSummary query, so those statements must select ID (read as
     * the build life id) and the LATEST_STATUS columns under these names. A null LATEST_STATUS
     * becomes 0 through getLong.
     */
    private BuildLifeSummary restoreBuildLifeSummary0(ResultSet rs)
    throws SQLException {
        BuildLifeSummary result = null;

        Long buildLifeId = rs.getLong("ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        Timestamp timestamp = rs.getTimestamp("START_DATE");
        Date date = null;
        if (timestamp != null) {
            date = new Date(timestamp.getTime());
        }
        Long statusId = rs.getLong("LATEST_STATUS");
        String statusName = rs.getString("LATEST_STATUS_NAME");
        String statusColor = rs.getString("LATEST_STATUS_COLOR");
        String stampName = rs.getString("LATEST_STAMP");
        boolean inactive = rs.getInt("INACTIVE") != 0;

        result = new BuildLifeSummary(
                buildLifeId,
                projectId,
                projectName,
                workflowId,
                workflowName,
                date,
                statusId,
                statusName,
                statusColor,
                stampName, inactive);

        return result;
    }

    /**
     * Get a summary for each artifact directory published by the given job trace.
     *
     * @param jobTrace may not be null
     * @throws PersistenceException
     */
    public ReportSummary[] getArtifactSummariesForJobTrace(JobTrace jobTrace)
    throws PersistenceException {
        // Combines the database with the file system. The first query row supplies the shared job
        // trace details, and one summary is produced per subdirectory of the job's resolved
        // publish directory, with the directory name as the artifact name. Only that first row is
        // read.
        List<ReportSummary> artifactSummaryList = new ArrayList<ReportSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(GET_ARTIFACT_SUMMARY));
            pstmt.setLong(1, jobTrace.getId());

            rs = pstmt.executeQuery();

            String unresolvedPath =
                PublishPathHelper.getInstance().getBasePublishPath(jobTrace);
            // The base publish path may contain parameters, which ParameterResolver expands before
            // the directory is listed.
            String resolvedPath = ParameterResolver.resolve(unresolvedPath);

            File jobPubDir = new File(resolvedPath);
            // listFiles returns null when the path is not a directory or cannot be read. In that
            // case, or when the query has no row, the result is an empty array.
            File[] childArray = jobPubDir.listFiles();
            // Because of &&, rs.next() is not called at all when the listing is null.
            if(childArray != null && rs.next()) {
                ReportSummary basesummary = restoreArtifactSummary0(rs);

                for(File element : childArray) {
                    if(element.isDirectory()) {
                        String artifactName = element.getName();
                        // Each subdirectory gets its own ReportSummary, built from basesummary
                        // before its artifact name is set; plain files are skipped.
                        ReportSummary artifactSummary = new ReportSummary(basesummary);
                        artifactSummary.setArtifactName(artifactName);
                        artifactSummaryList.add(artifactSummary);
                    }
                }
            }

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        ReportSummary[] result = new ReportSummary[artifactSummaryList.size()];
        artifactSummaryList.toArray(result);

        return result;
    }

    private ReportSummary restoreArtifactSummary0(ResultSet rs)
    throws SQLException {
        ReportSummary result = null;

        Long jobTraceId = rs.getLong("JOB_TRACE_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        Long workflowCaseId = rs.getLong("WORKFLOW_CASE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String agentName = rs.getString("AGENT_NAME");

        result = new ReportSummary(projectId, jobTraceId, workflowName, workflowCaseId, agentName);
        return result;
    }

    public BuildLifeWorkflowCaseSummary[] restoreProjectWorkflowBuildLifeSummary(Long projectId) throws PersistenceException {

        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Instead of binding viewable-project values, this method asserts PROJECT_VIEW on the
        // project before the query runs, and the statement binds only the project id.
        Authority.getInstance().assertPermission(new Handle(Project.class, projectId), UBuildAction.PROJECT_VIEW);

        try {
            pstmt = getConnection().prepareStatement(
                    getStatement(PROJECT_WORKFLOW_DASHBOARD_SUMMARY));
            pstmt.setLong(1, projectId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                buildLifeSummaryList.add(restoreBuildLifeWorkflowSummary(rs));
            }

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

    /**
     * Step 1 - use LATEST_WORKFLOW_CASE_IDS_FOR_WORKFLOWS to get the latest workflow case ids for the given workflow ids
     * Step 2 - restore the summaries for these workflow case ids, limited to viewable projects
     * @param workflowIds
     * @return
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getLatestBuildLifeWorkflowSummaryByWorkflows(Long[] workflowIds) throws PersistenceException {
        // Runs two queries. The first maps workflow ids to their latest case ids; the second
        // restores summaries for those cases, limited to viewable projects. Each query gets one ?
        // per id, built as a comma list because the number of ids varies from call to call.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            StringBuilder sb = new StringBuilder();
            // Three workflow ids give ?,?,? to replace WORKFLOW_ID_ARRAY, and the ids are bound to
            // placeholders 1 to 3 in array order.
            for (int i = 0; i < workflowIds.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }

            List<Long> workflowCaseIdList = new ArrayList<Long>();
            String sql = getStatement("LATEST_WORKFLOW_CASE_IDS_FOR_WORKFLOWS");
            // replaceAll reads its replacement as a pattern that may hold group references, so
            // quoteReplacement keeps the generated text literal.
            sql = sql.replaceAll("WORKFLOW_ID_ARRAY", Matcher.quoteReplacement(sb.toString()));
            pstmt = getConnection().prepareStatement(sql);
            for (int i = 0; i < workflowIds.length; i++) {
                pstmt.setLong(i + 1, workflowIds[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                workflowCaseIdList.add(Long.valueOf(rs.getLong("WORKFLOW_CASE_ID")));
            }

            // Closed here because rs and pstmt are reused for the second query, which the finally
            // block then closes.
            close(rs, pstmt);

            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < workflowCaseIdList.size(); i++) {
                if (i > 0) {
                    ids.append(",");
                }
                ids.append("?");
            }

            // When no case ids were found, the second query is skipped and an empty array is
            // returned.
            if (!workflowCaseIdList.isEmpty()) {
                List<String> securityParams = getParametersForViewableProjectSecurityCheck();

                sql = getStatementWithSecurityParameters(
                        LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS);
                // The replacement holds only question marks and commas, so it is safe to pass to
                // replaceAll without quoting.
                sql = sql.replaceAll("WORKFLOW_CASE_ID_ARRAY", ids.toString());
                pstmt = getConnection().prepareStatement(sql);
                // The viewable-project list is bound from placeholder 1, and the case ids after
                // it.
                DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);
                for (int i = 0; i < workflowCaseIdList.size(); i++) {
                    Long workflowCaseId = workflowCaseIdList.get(i);
                    // With two viewable-project values at placeholders 1 and 2, the first case id
                    // goes to 3 and the rest follow in list order.
                    pstmt.setLong(i + 1 + securityParams.size(), workflowCaseId);
                }
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);

        return result;
    }

}
