/*
 * Persists and reads build workflow summaries through SQL statements looked up by key with
 * getStatement. Insert binds a summary's fields in a fixed column order, while restore reads one
 * row per call and rebuilds a summary by setting its fields directly, returning null once the rows
 * run out. The three query methods each run a statement and then call restore repeatedly, so the
 * cursor state of the ResultSet is shared between them. Updates are refused, so a stored summary
 * is written once and only read after that.
 */
package com.torrotix.ubuild.domain.summary.buildworkflow;

import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BuildWorkflowSummaryDaoSql
extends DaoSql<BuildWorkflowSummary> {
    
    /**
     * Used by each catch block to log the wrapped PersistenceException, with the original
     * exception, before it is rethrown.
     */
    private static final Logger log = Logger.getLogger(BuildWorkflowSummaryDaoSql.class);
    
    /**
     * Keys passed to getStatement: restoreForCriteria joins the two RESTORE_ALL parts around the
     * optional criteria fragments.
     */
    private static final String RESTORE_ALL_START = "RESTORE_ALL_START";
    private static final String RESTORE_ALL_END = "RESTORE_ALL_END";
    private static final String RESTORE_ALL_ACTIVE_FOR_PROFILE = "RESTORE_ALL_ACTIVE_FOR_PROFILE";
    
    /**
     * Criteria fragments added to the query only when the matching criterion is set; the project
     * and profile fragments have their "?" replaced by an inline id list rather than being bound.
     */
    private static final String CRITERIA_PROJECT_ID ="CRITERIA_PROJECT_ID";
    private static final String CRITERIA_PROFILE_ID ="CRITERIA_PROFILE_ID";
    private static final String CRITERIA_SINCE ="CRITERIA_SINCE";

    
    /**
     * @see DaoSql#insert(Persistent)
     */
    @Override
    public void insert(BuildWorkflowSummary summary) throws PersistenceException {
        // Writes one row from the summary's fields. The order of the col values must match the
        // placeholder order of the INSERT statement, so adding or moving a column means changing
        // both together.
        long id = summary.getId();

        PreparedStatement stmt = null;
        int col = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            // The second placeholder is always bound to 0, not to any field of the summary.
            stmt.setInt(col, 0);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.buildLifeId);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.projectId);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.profileId);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.workflowId);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.caseId);
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.userId);
            col++;
            // Both dates are dereferenced here, so a summary with no start or end date cannot be
            // inserted.
            stmt.setTimestamp(col, new Timestamp(summary.getStartDate().getTime()));
            col++;
            stmt.setTimestamp(col, new Timestamp(summary.getEndDate().getTime()));
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.agentPoolId);
            col++;
            stmt.setString(col, summary.status.getName());
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.requestId);
            col++;
            stmt.setString(col, summary.requestSource.name());
            col++;
            // The requester handle takes two columns, its target class name and its id; restore
            // rebuilds the handle from the same two columns.
            stmt.setString(col, summary.requesterHandle.getTargetClass().getName());
            col++;
            DaoSqlHelper.setLong(stmt, col, summary.requesterHandle);
            col++;
            stmt.setInt(col, summary.numberOfTests);
            col++;
            stmt.setInt(col, summary.numberOfSuccesses);
            col++;
            stmt.setInt(col, summary.numberOfIssues);
            col++;
            stmt.setInt(col, summary.numberOfChanges);
            col++;
            stmt.setInt(col, summary.numberOfFilesChanged);
            col++;
            stmt.setInt(col, summary.resultIndicator);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * @see DaoSql#update(Persistent)
     */
    @Override
    public void update(BuildWorkflowSummary target) throws PersistenceException {
        // Every call throws, so a stored summary is never changed in place.
        throw new PersistenceException("BuildWorkflowSummary can not be updated");
    }
    
    
    /**
     * @see DaoSql#restore(ResultSet)
     */
    @Override
    public BuildWorkflowSummary restore(ResultSet rs) throws PersistenceException {
        // Advances the cursor by exactly one row per call, so calling it in a loop walks the whole
        // result set; null means no row was left.
        BuildWorkflowSummary summary = null;
        
        try {
            if (rs.next()) {
                Long id = DaoSqlHelper.readLong(rs, "ID");
                Long buildLifeId = DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
                Long projectId = DaoSqlHelper.readLong(rs, "PROJECT_ID");
                Long profileId = DaoSqlHelper.readLong(rs, "PROFILE_ID");
                Long workflowId = DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
                Long caseId = DaoSqlHelper.readLong(rs, "CASE_ID");
                Long userId = DaoSqlHelper.readLong(rs, "USER_ID");
                Timestamp startDate = rs.getTimestamp("START_DATE");
                Timestamp endDate = rs.getTimestamp("END_DATE");
                Long environmentId = DaoSqlHelper.readLong(rs, "AGENT_POOL_ID");
                // Status and request source are stored as names (status.getName() and
                // requestSource.name() in insert) and turned back into values here.
                WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(rs.getString("STATUS"));
                Long requestId = DaoSqlHelper.readLong(rs, "REQUEST_ID");
                RequestSourceEnum requestSource =
                    RequestSourceEnum.valueOf(rs.getString("REQUESTER_TYPE"));
                Handle requesterHandle = DaoSqlHelper.readHandle(rs, "REQUESTER_CLASS", "REQUESTER_ID");
                int numberOfTests = rs.getInt("NUM_TESTS");
                int numberOfSuccesses = rs.getInt("NUM_SUCCESSES");
                int numberOfIssues = rs.getInt("NUM_ISSUES");
                int numberOfChanges = rs.getInt("NUM_CHANGES");
                int numberOfFilesChanged = rs.getInt("NUM_FILES_CHANGED");
                int resultIndicator = rs.getInt("RESULT_INDICATOR");
                // Insert does not bind these four values; they are read from whatever columns the
                // query used for restoring supplies.
                var projectName = rs.getString("PROJECT_NAME");
                var workflowName = rs.getString("WORKFLOW_NAME");
                var latestStamp = rs.getString("LATEST_STAMP_VALUE");
           
                // A row with INACTIVE of 0 gives an active build life; any other value, such as 1,
                // gives an inactive one.
                var buildLifeActive = rs.getInt("INACTIVE") == 0;

                // The protected no-argument constructor is used so the fields can be set straight
                // from the row, without the WorkflowCase that the public constructor needs.
                summary = new BuildWorkflowSummary();
                summary.setId(id);
                summary.buildLifeId = buildLifeId;
                summary.projectId = projectId;
                summary.profileId = profileId;
                summary.workflowId = workflowId;
                summary.caseId = caseId;
                summary.userId = userId;
                // These setters clone the Timestamps, so the summary keeps its own copies of the
                // dates.
                summary.setStartDate(startDate);
                summary.setEndDate(endDate);
                summary.agentPoolId = environmentId;
                summary.status = status;
                summary.requestId = requestId;
                summary.requestSource = requestSource;
                summary.requesterHandle = requesterHandle;
                summary.numberOfTests = numberOfTests;
                summary.numberOfSuccesses = numberOfSuccesses;
                summary.numberOfIssues = numberOfIssues;
                summary.numberOfChanges = numberOfChanges;
                summary.numberOfFilesChanged = numberOfFilesChanged;
                summary.projectName = projectName;
                summary.workflowName = workflowName;
                summary.latestStamp = latestStamp;
                summary.buildLifeActive = buildLifeActive;
                summary.resultIndicator = resultIndicator;
            }
        }
        catch (ClassNotFoundException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;

        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return summary;
    }


    /**
     * @see DaoSql#restoreAll()
     */
    @Override
    public BuildWorkflowSummary[] restoreAll()
    throws PersistenceException {
        BuildWorkflowSummary[] result = null;
        BuildWorkflowSummary target = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"), 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The first parameter of the RESTORE_ALL statement is the id of the DaoSql user.
            pstmt.setLong(1, user.getId());
            rs = pstmt.executeQuery();
            List<BuildWorkflowSummary> resultList = new ArrayList<>();
            // Each restore call consumes one row, so the loop ends at the first call that finds no
            // row; an empty result gives an empty array, not null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            result = new BuildWorkflowSummary[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    
    /**
     * Restores the latest build workflow summary for the given build profile id.
     * This method returns null if there is no summary for the profile.
     * 
     * @param profileId The build profile id
     * @return The latest summary for that profile
     * @throws PersistenceException
     */
    public BuildWorkflowSummary restoreLatestBuildWorkflowSummaryForProfile(Long profileId)
    throws PersistenceException {
        BuildWorkflowSummary result = null;
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        // The profile is loaded first so that its project handle can be checked for PROJECT_VIEW
        // before any summary is read.
        BuildProfile profile = BuildProfileFactory.getInstance().restore(profileId);
        
        // assert permission
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(),
                UBuildAction.PROJECT_VIEW);
        
        try {
            // use a scroll insensitive SQL statement, to access the first row only
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_ACTIVE_FOR_PROFILE), 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // With at most one row fetched and returned, the single restore call takes the first
            // row the statement yields; no row gives a null result.
            pstmt.setFetchSize(1);
            pstmt.setMaxRows(1);
            pstmt.setLong(1, profileId);
            rs = pstmt.executeQuery();
            
            result = restore(rs);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }
    
    
    /**
     * Restores the summaries matching the given criteria.
     * @param criteria the criteria to match
     * @return the array of objects
     * @throws PersistenceException when unable to do so
     */
    public BuildWorkflowSummary[] restoreForCriteria(BuildWorkflowSummaryCriteria criteria)
    throws PersistenceException {
        BuildWorkflowSummary[] result = null;
        Persistent target = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The viewable-project parameters are gathered before the SQL is built and are bound
            // last, after the user id and the optional since date.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String sql = getStatement(RESTORE_ALL_START); 
            
            if (criteria.hasProjectIds()) {
                // Ids are written into the SQL text, not bound: for project ids {3, 7},
                // getProjectIdsAsString gives "3, 7", so every "?" in the fragment becomes "(3,
                // 7)".
                sql += getStatement(CRITERIA_PROJECT_ID).replace(
                        "?", "(" + criteria.getProjectIdsAsString() + ")");
            }
            if (criteria.hasBuildProfileIds()) {
                sql += getStatement(CRITERIA_PROFILE_ID).replace(
                        "?", "(" + criteria.getBuildProfileIdsAsString() + ")");
            }
            if (criteria.getSince() != null) {
                // Unlike the id fragments, this one keeps its placeholder, which is bound to the
                // since date further down.
                sql += getStatement(CRITERIA_SINCE);
            }
            
            // The closing part comes from getStatementWithSecurityParameters, which supplies the
            // placeholder that securityParams fills.
            sql += getStatementWithSecurityParameters(RESTORE_ALL_END);

            pstmt = getConnection().prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            // Parameters are bound in the order their placeholders appear in the joined SQL: the
            // user id at 1, then the since timestamp only if since is set, then the security
            // collection at the next index. Skipping since moves the security collection to index
            // 2.
            int index = 1;
            pstmt.setLong(index++, user.getId());
            if (criteria.getSince() != null) {
                pstmt.setTimestamp(index++, new Timestamp(criteria.getSince().getTime()));
            }
            DaoSqlHelper.setStringCollection(pstmt, index++, securityParams);
            
            rs = pstmt.executeQuery();
            List<BuildWorkflowSummary> resultList = new ArrayList<>();
            int count = 0;
            // With no count set the limit is Integer.MAX_VALUE, which in effect means every row is
            // taken.
            int max = criteria.getCount() != null ? criteria.getCount() : Integer.MAX_VALUE;
            // Each restore call reads a row before count is compared. With a count of 2, rows one
            // and two pass at 0 and 1 and are added; a third row fails at 2 and the loop stops, so
            // at most count summaries are returned.
            while ((target = restore(rs)) != null && count++ < max) {
                resultList.add((BuildWorkflowSummary) target);
            }
            result = new BuildWorkflowSummary[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }
}
