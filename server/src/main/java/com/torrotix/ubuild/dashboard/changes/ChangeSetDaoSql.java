/*
 * Loads paged lists of builds for the dashboard from SQL, either across all viewable projects, for
 * one project, or for one workflow. Each public method picks a named statement by appending option
 * suffixes to a base key, binds its parameters in the order that statement expects, and hands the
 * rows to restoreBuilds, which counts every row but keeps only those on the requested page. Once
 * the statement is closed, addChangeSets looks up source changes for each build on the page and
 * attaches their change sets. SQL failures surface as PersistenceException.
 */
package com.torrotix.ubuild.dashboard.changes;

import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangeSetDaoSql extends DaoSql {
    private static final String GET_BUILDS = "GET_BUILDS";
    private static final String GET_BUILDS_FOR_PROJECT = "GET_BUILDS_FOR_PROJECT";
    private static final String GET_BUILDS_FOR_WORKFLOW = "GET_BUILDS_FOR_WORKFLOW";
    
    /**
     * Suffixes are appended to a base key in the fixed order ignore, time, inactive; e.g. a
     * time-constrained project query that skips empty builds uses
     * GET_BUILDS_FOR_PROJECT_IGNORE_NO_CHANGES_TIME_CONSTRAINED, so a statement must exist under
     * every combination that is used.
     */
    private static final String IGNORE_NO_CHANGES = "_IGNORE_NO_CHANGES";
    private static final String TIME_CONSTRAINED = "_TIME_CONSTRAINED";
    private static final String INCLUDE_INACTIVE = "_INCLUDE_INACTIVE";
    
    public ChangeSetDaoSql() {
    }
    
    public PageQueryResult getBuilds(Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        try {
            Connection conn = getConnection();
            // Only this all-builds query goes through the security variant of the statement
            // lookup; the project and workflow queries use a plain lookup and bind no security
            // list.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String sql = getStatementWithSecurityParameters(GET_BUILDS
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : ""));
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            
            PageQueryResult result;
            try {
                // Placeholders are numbered from 1 and bound in order: the start and end
                // timestamps when the page has a time window, then the security values, matching
                // the layout of the chosen statement.
                int index = 1;
                pstmt = conn.prepareStatement(sql);
                if (page.isTimeConstrained()) {
                    pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
                    pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
                }
                DaoSqlHelper.setStringCollection(pstmt, index++, securityParams);
                rs = pstmt.executeQuery();
                result = restoreBuilds(rs, page);
            }
            finally {
                close(rs, pstmt);
            }
            
            // Runs after the inner finally has closed the statement, so the per-build lookups do
            // not hold it open; only builds on the page get change sets.
            addChangeSets(result);
            
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }
    
    public PageQueryResult getBuildsForProject(long projectId, Page page,
            boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        try {
            Connection conn = getConnection();
            String sql = getStatement(GET_BUILDS_FOR_PROJECT
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : ""));
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            
            PageQueryResult result;

            try {
                int index = 1;
                pstmt = conn.prepareStatement(sql);
                // The project id is always the first placeholder here, ahead of the optional time
                // window.
                pstmt.setLong(index++, projectId);
                if (page.isTimeConstrained()) {
                    pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
                    pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
                }
                rs = pstmt.executeQuery();
                result = restoreBuilds(rs, page);
            }
            finally {
                close(rs, pstmt);
            }
            
            addChangeSets(result);
            
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page,
            boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        try {
            Connection conn = getConnection();
            String sql = getStatement(GET_BUILDS_FOR_WORKFLOW
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : ""));
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            
            PageQueryResult result;
            try {
                int index = 1;
                pstmt = conn.prepareStatement(sql);
                // As with the project query, the workflow id takes placeholder 1 and the
                // timestamps, when present, take 2 and 3.
                pstmt.setLong(index++, workflowId);
                if (page.isTimeConstrained()) {
                    pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
                    pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
                }
                rs = pstmt.executeQuery();
                result = restoreBuilds(rs, page);
            }
            finally {
                close(rs, pstmt);
            }
            
            addChangeSets(result);
            
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }
    
    /**
     * Issues one source-change lookup per build on the page, keyed by the build id as a string,
     * and replaces the build's change sets with one entry per source change found, in the order
     * returned.
     */
    private void addChangeSets(PageQueryResult result) throws SQLException {
        List builds = result.getPageItems();
        Iterator i = builds.iterator();
        while (i.hasNext()) {
            Build build = (Build) i.next();
            List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForBuildLifeId(build.getId().toString());
            List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
            for (SourceChange sourceChange : sourceChanges) {
                changeSets.add(sourceChange.getChangeSet());
            }
            build.setChangeSets(changeSets);
        }
    }
    
    /**
     * Walks the whole result set so that buildCount ends as the total number of matching builds,
     * while creating objects only for rows whose zero-based position lies on the page; e.g. the
     * 21st row has buildCount 21 and is kept when page.contains(20) is true. The total, the page
     * and the kept builds form the result.
     */
    private PageQueryResult restoreBuilds(ResultSet rs, Page page) throws SQLException {
        try {
            int buildCount = 0;
            List builds = new ArrayList();
            while (rs.next()) {
                buildCount++;
                if (page.contains(buildCount-1)) {
                    Long id = rs.getLong("BL_ID");
                    WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(rs.getString("WC_STATUS"));
                    String project = rs.getString("P_NAME");
                    Long projectId = rs.getLong("P_ID");
                    // getLong yields 0 for SQL NULL, so wasNull turns a missing project into null
                    // instead of id 0; the workflow id below gets the same treatment.
                    projectId = rs.wasNull() ? null : projectId;
                    String workflow = rs.getString("W_NAME");
                    Long workflowId = rs.getLong("W_ID");
                    workflowId = rs.wasNull() ? null : workflowId;
                    String stamp = rs.getString("BL_STAMP");
                    
                    Build build = new Build(id, status, project, projectId, workflow, workflowId, stamp);
                    builds.add(build);
                }
            }
            
            return new PageQueryResult(buildCount, page, builds);
        }
        finally {
            close(rs, null);
        }
    }
}
