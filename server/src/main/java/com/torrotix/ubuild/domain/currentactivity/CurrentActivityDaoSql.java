/*
 * Reads the rows behind the current-activity view and turns them into CurrentActivitySummary
 * objects. getCurrentActivitySummary builds one SQL text from named fragments: a begin fragment
 * carrying the viewable-project security check, one clause per filter criterion in the filter's
 * order, and an end fragment. It then binds parameters in that same order, runs the query, and
 * keeps one summary per case id. restoreWorkflowActivitySummary maps a single row and attaches
 * permission flags checked against that row's workflow. The two passes over the criteria must stay
 * in step, because placeholders are positional.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.ubuild.domain.announcements.Priority;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CurrentActivityDaoSql
        extends DaoSql<CurrentActivity> {
    // **********************************************************************
    // Class data
    // **********************************************************************
    
    private static final String CURRENT_ACTIVITY_SUMMARY_BEGIN = "CURRENT_ACTIVITY_SUMMARY_BEGIN";
    private static final String CURRENT_ACTIVITY_SUMMARY_END = "CURRENT_ACTIVITY_SUMMARY_END";
    /**
     * Each CLAUSE key is appended once for each criterion of the matching kind, so two Project
     * criteria add the project clause twice, while BEGIN and END wrap every query.
     */
    private static final String CURRENT_ACTIVITY_CONTEXT_CLAUSE = "CURRENT_ACTIVITY_CONTEXT_CLAUSE";
    private static final String CURRENT_ACTIVITY_PROJECT_CLAUSE = "CURRENT_ACTIVITY_PROJECT_CLAUSE";
    private static final String CURRENT_ACTIVITY_WORKFLOW_CLAUSE = "CURRENT_ACTIVITY_WORKFLOW_CLAUSE";
    private static final String CURRENT_ACTIVITY_ENVIRONMENT_CLAUSE = "CURRENT_ACTIVITY_ENVIRONMENT_CLAUSE";
    private static final String CURRENT_ACTIVITY_STATUS_CLAUSE = "CURRENT_ACTIVITY_STATUS_CLAUSE";
    private static final String CURRENT_ACTIVITY_STAMP_CLAUSE = "CURRENT_ACTIVITY_STAMP_CLAUSE";
    private static final String CURRENT_ACTIVITY_PRIORITY_CLAUSE = "CURRENT_ACTIVITY_PRIORITY_CLAUSE";
    
    
    // **********************************************************************
    // Public methods
    // **********************************************************************

    public CurrentActivitySummary[] getCurrentActivitySummary(CurrentActivityFilter filter)
    throws PersistenceException {
        List<CurrentActivitySummary> summaryList = new ArrayList<CurrentActivitySummary>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // build up where clause based on filter 
            StringBuilder sql = new StringBuilder();
            // The security values are computed first because the begin fragment's placeholders
            // come first and are bound from index 1.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            sql.append(getStatementWithSecurityParameters(CURRENT_ACTIVITY_SUMMARY_BEGIN));
            // The switch covers all six CurrentActivityFilterBy kinds, so each criterion adds
            // exactly one clause here and exactly one parameter in the second loop below.
            for (CurrentActivityFilterCriteria criteria: filter.getFilterCriteria()) {
                switch (criteria.getFilterBy()) {
                case Context:
                    sql.append(getStatement(CURRENT_ACTIVITY_CONTEXT_CLAUSE));
                    break;
                case Project:
                    sql.append(getStatement(CURRENT_ACTIVITY_PROJECT_CLAUSE));
                    break;
                case Workflow:
                    sql.append(getStatement(CURRENT_ACTIVITY_WORKFLOW_CLAUSE));
                    break;
                case Status:
                    sql.append(getStatement(CURRENT_ACTIVITY_STATUS_CLAUSE));
                    break;
                case Stamp:
                    sql.append(getStatement(CURRENT_ACTIVITY_STAMP_CLAUSE));
                    break;
                case Priority:
                    sql.append(getStatement(CURRENT_ACTIVITY_PRIORITY_CLAUSE));
                    break;
                }
            }
            sql.append(getStatement(CURRENT_ACTIVITY_SUMMARY_END));
            
            int parameterIndex = 1;
            pstmt = getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The security collection is bound starting at index 1, and parameterIndex is then
            // replaced by the value setStringCollection returns, from which the criterion bindings
            // continue.
            parameterIndex = DaoSqlHelper.setStringCollection(pstmt, parameterIndex++, securityParams);
            for (CurrentActivityFilterCriteria criteria: filter.getFilterCriteria()) {
                switch (criteria.getFilterBy()) {
                case Context:
                    // A Context value must be a decimal number; text such as "abc" makes
                    // Long.valueOf throw NumberFormatException, which is not a SQLException and so
                    // leaves this method unwrapped. A null value is passed on as a null id.
                    Long id = (criteria.getFilterValue() == null) 
                    ? null : Long.valueOf(criteria.getFilterValue());
                    DaoSqlHelper.setLong(pstmt, parameterIndex++, id);
                    break;
                case Project:
                case Workflow:
                case Status:
                case Stamp:
                    // These four kinds bind the user's text after
                    // getLowerCaseSqlLikePatternForUserPattern turns it into a lower-case LIKE
                    // pattern; the column it is compared to comes from the appended clause.
                    pstmt.setString(parameterIndex++, getLowerCaseSqlLikePatternForUserPattern(criteria.getFilterValue()));
                    break;
                case Priority:
                    // Priority is given by name and bound as the matching Priority's id; a null
                    // value, or a null result from getForName, binds a null integer.
                    Priority priority = (criteria.getFilterValue() == null) 
                    ? null : Priority.getForName(criteria.getFilterValue());
                    Integer priorityId = (priority == null) ? null : Integer.valueOf(priority.getId()); 
                    DaoSqlHelper.setInteger(pstmt, parameterIndex++, priorityId);
                    break;
                }
            }

            rs = pstmt.executeQuery();
            // Several rows can belong to one case; summaryMap holds the summary currently kept for
            // each case id, while summaryList keeps the result order.
            HashMap<Long, CurrentActivitySummary> summaryMap = new HashMap<Long, CurrentActivitySummary>(); 
            while (rs.next()) {
                CurrentActivitySummary summary = restoreWorkflowActivitySummary(rs);
                CurrentActivitySummary existingSummary = summaryMap.get(summary.getCaseId());
                // The first row of a case is kept unless a later row of that case can abort and
                // the kept one cannot. For case 7 with rows A (cannot abort), B (can), C (cannot):
                // A is kept, B replaces it and moves to the end of the list, and C is ignored.
                if (existingSummary != null) {
                    // If any cancelable requests exist, then set this summary to be cancelable.
                    if (!existingSummary.getCanAbort() && summary.getCanAbort()) {
                        summaryMap.put(summary.getCaseId(), summary);
                        summaryList.remove(existingSummary);
                        summaryList.add(summary);
                    }
                }
                else {
                    summaryMap.put(summary.getCaseId(), summary);
                    summaryList.add(summary);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring workflow summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        // Returns an empty array, not null, when no rows match.
        CurrentActivitySummary[] result = new CurrentActivitySummary[summaryList.size()];
        summaryList.toArray(result);
        
        return result;
    }
    
    
    // **********************************************************************
    // Private methods
    // **********************************************************************

    private CurrentActivitySummary restoreWorkflowActivitySummary(ResultSet rs)
    throws SQLException, PersistenceException {
        // Maps the current row to one summary without moving the cursor; the caller advances it.
        CurrentActivitySummary result = null;
        
        Long requestId = DaoSqlHelper.readLong(rs, "REQUEST_ID");
        RequestSourceEnum requestSource = RequestSourceEnum.valueOf(rs.getString("REQUESTER_TYPE"));
        BuildRequestStatusEnum requestStatus = BuildRequestStatusEnum.getEnum(rs.getString("REQUEST_STATUS"));
        Long requestContextId = DaoSqlHelper.readLong(rs, "REQUEST_CONTEXT_ID"); 
        Long buildLifeId = DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
        Long projectId = DaoSqlHelper.readLong(rs, "PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long caseId = DaoSqlHelper.readLong(rs, "CASE_ID");
        Long workflowId = DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String status = rs.getString("STATUS");
        String latestStamp = rs.getString("LATEST_STAMP_VALUE");
        // getInt yields 0 for a NULL PRIORITY column, and that 0 is what
        // WorkflowPriorityEnum.getEnum receives.
        int priority = rs.getInt("PRIORITY");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");
        
        Handle workflowHandle = new Handle(Workflow.class, workflowId);
        // Permissions are checked for each row against that row's workflow, so each row triggers
        // its own authority checks; prioritizing additionally needs the system-wide prioritize
        // function.
        boolean hasPermission = Authority.getInstance().hasPermission(workflowHandle, UBuildAction.WORKFLOW_RUN);
        boolean canPrioritize = hasPermission && SystemFunction.hasPermission(UBuildAction.WORKFLOW_PRIORITIZE);
        
        Date startDate = null;
        // The Timestamp is copied into a plain Date by its millisecond time; a NULL START_DATE
        // leaves the date null.
        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }

        // The run permission fills two of the boolean arguments, and canPrioritize fills the
        // third.
        result = new CurrentActivitySummary(
                requestId, requestSource, requestStatus, requestContextId, buildLifeId, projectId, projectName, 
                caseId, workflowId, workflowName, WorkflowStatusEnum.getEnum(status), latestStamp, 
                WorkflowPriorityEnum.getEnum(priority), startDate, hasPermission, hasPermission, canPrioritize);
        
        return result;
    }
}
