/*
 * Maps WorkflowCase objects to database rows and back with JDBC, using SQL that getStatement looks
 * up by key. insert and update bind the same ten case fields in one fixed column order, and
 * restore reads a row back in that order, so the stored statements and these three methods must
 * agree on it. update uses optimistic locking: it writes ver + 1 only where the stored version
 * still equals the object's version. Each restore* finder checks the handle's target class where a
 * handle is given, then passes a query key and its argument to the inherited query helpers. delete
 * checks permissions before it picks one of two delete statements.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Logger;

public class WorkflowCaseDaoSql
extends DaoSql<WorkflowCase> {

    private final static Logger log = Logger.getLogger(WorkflowCaseDaoSql.class.getName());
    /**
     * Keys passed to getStatement and the inherited query helpers to pick stored SQL; the
     * package-private ones can be used by other classes in this package, while DELETE_PREFLIGHT is
     * used only by delete.
     */
    static final String RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE = "RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE";
    static final String RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE = "RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE";
    static final String RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT = "RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT";
    static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS";
    static final String RESTORE_ALL_FOR_WORKFLOW = "RESTORE_ALL_FOR_WORKFLOW";
    static final String RESTORE_FOR_REQUEST = "RESTORE_FOR_REQUEST";
    private static final String DELETE_PREFLIGHT = "DELETE_PREFLIGHT";

    public WorkflowCaseDaoSql() {
        super();
    }
    
    /**
     * Binds ten parameters in this order: id, version, request id, workflow id, build life id,
     * start, end, status name, priority id and preflight flag. Request, build life, the dates and
     * status may be null and are bound as typed SQL NULLs. The workflow handle and priority are
     * dereferenced without a check, so they must be set.
     */
    @Override
    public void insert(WorkflowCase target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            // col is incremented once in every branch before its bind, so a column keeps its
            // position whether a value or a NULL is written.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            Handle requestHandle = target.requestHandle;
            if (requestHandle != null) {
                col++;
                stmt.setLong(col, requestHandle.getId());
            } else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            Handle buildLifeHandle = target.buildLifeHandle;
            if (buildLifeHandle != null) {
                col++;
                stmt.setLong(col, buildLifeHandle.getId());
            } else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            if (target.getStartDate() != null) {
                col++;
                stmt.setTimestamp(col, new Timestamp(target.getStartDate().getTime()));
            } else {
                col++;
                stmt.setNull(col, Types.TIMESTAMP);
            }
            if (target.getEndDate() != null) {
                col++;
                stmt.setTimestamp(col, new Timestamp(target.getEndDate().getTime()));
            } else {
                col++;
                stmt.setNull(col, Types.TIMESTAMP);
            }
            WorkflowStatusEnum status = target.getStatus();
            if (status != null) {
                col++;
                stmt.setString(col, status.getName());
            } else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            col++;
            stmt.setInt(col, target.getPriority().getId());
            
            // Preflight is stored as 1 or 0; restore turns it back into a boolean by testing for
            // 1.
            col++;
            stmt.setInt(col, target.isPreflight() ? 1 : 0);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    } //insert
    
    /**
     * Binds the same fields as insert, but puts the new version first and the id plus the old
     * version last for the WHERE clause. A case at version 3 is written with version 4 only if the
     * stored row still has version 3.
     */
    @Override
    public void update(WorkflowCase target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            col++;
            stmt.setLong(col, newVer);
            Handle requestHandle = target.requestHandle;
            if (requestHandle != null) {
                col++;
                stmt.setLong(col, requestHandle.getId());
            } else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            Handle buildLifeHandle = target.buildLifeHandle;
            if (buildLifeHandle != null) {
                col++;
                stmt.setLong(col, buildLifeHandle.getId());
            } else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            col++;
            int startCol = col;
            Date startDate = target.getStartDate();
            if (startDate != null) {
                stmt.setTimestamp(startCol, new Timestamp(startDate.getTime()));
            } else {
                stmt.setNull(startCol, Types.TIMESTAMP);
            }
            col++;
            int endCol = col;
            Date endDate = target.getEndDate();
            if (endDate != null) {
                stmt.setTimestamp(endCol, new Timestamp(endDate.getTime()));
            } else {
                stmt.setNull(endCol, Types.TIMESTAMP);
            }
            col++;
            int statusCol = col;
            WorkflowStatusEnum status = target.getStatus();
            if (status != null) {
                stmt.setString(statusCol, status.getName());
            } else {
                stmt.setNull(statusCol, Types.VARCHAR);
            }
            
            col++;
            stmt.setInt(col, target.getPriority().getId());
            
            col++;
            stmt.setInt(col, target.isPreflight() ? 1 : 0);
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            // If another writer already moved the row to version 4, no row matches and
            // executeUpdate returns 0. ConcurrentModificationException is then thrown and the
            // object keeps version 3, so repeating the update with the same object fails again.
            // Only on success does target take the new version.
            updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            } else {
                target.setVer(newVer);
            }
        }
        catch (SQLException sqle) {
            PersistenceException ex = new PersistenceException("Error updating object in database: " 
                    + sqle.getMessage(), sqle);
            log.error(ex.getMessage(), sqle);
            throw ex;
        }
        finally {
            close(stmt);
        }
    } //update
    
    /**
     * Returns the one case found by the originating-case query for a build life, through the
     * inherited single-row helper; the handle's target class is asserted against BuildLife first.
     */
    public WorkflowCase restoreOriginatingForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {
        assertHandleTargetClass(buildLifeHandle, BuildLife.class);
        return restoreSingleForQuery(RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE, buildLifeHandle);
    }
    
    /**
     * start and count are boxed Integers here, unlike in the project and workflow finders, and go
     * to restoreRangeForQuery unchanged. This lets the build-life delegate pass null for them.
     */
    public WorkflowCase[] restoreAllForBuildLife(Handle buildLifeHandle, Integer start, Integer count) throws PersistenceException {
        assertHandleTargetClass(buildLifeHandle, BuildLife.class);
        return restoreRangeForQuery(RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE,
                                    WorkflowCase[].class, start, count,
                                    buildLifeHandle);
    }

    /**
     * WorkflowCaseFactory calls this with start 0 and count Integer.MAX_VALUE to ask for every
     * case of the project; the range delegate passes the caller's own values.
     */
    public WorkflowCase[] restoreAllForProject(
    		Handle projectHandle, int start, int count) throws PersistenceException {
		assertHandleTargetClass(projectHandle, Project.class);
		return restoreRangeForQuery(RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT,
									WorkflowCase[].class, start, count,
									projectHandle);
	}

    public WorkflowCase[] restoreAllForWorkflow(
            Handle workflowHandle, int start, int count)
    throws PersistenceException {
        assertHandleTargetClass(workflowHandle, Workflow.class);
        return restoreRangeForQuery(RESTORE_ALL_FOR_WORKFLOW, WorkflowCase[].class, start, count, workflowHandle);
    }

    /**
     * Takes the status as its stored name, the same text that insert writes from
     * WorkflowStatusEnum.getName; no handle is involved, so there is no target-class check.
     */
    public WorkflowCase[] restoreAllForStatus(String status)
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_STATUS, WorkflowCase[].class, status);
    }
    
    /**
     * Looks up the case tied to one build request through the single-row helper; the handle must
     * target BuildRequest.
     */
    public WorkflowCase restoreForBuildRequest(Handle requestHandle)
    throws PersistenceException {
        assertHandleTargetClass(requestHandle, BuildRequest.class);
        return restoreSingleForQuery(RESTORE_FOR_REQUEST, requestHandle);
    }
    
    /**
     * Advances the result set by one row and builds a case from it, or returns null when there is
     * no row; columns are read in the same order that insert writes them.
     */
    @Override
    public WorkflowCase restore(ResultSet rs) throws PersistenceException {
        WorkflowCase result = null;
        try {
            if (rs.next()) {
                int col = 0;
                col++;
                Long id = rs.getLong(col);
                col++;
                long ver = rs.getLong(col);
                // getLong returns 0 for SQL NULL, so each optional id is read into temp and kept
                // only when wasNull is false. A NULL request column therefore gives a null handle,
                // not an id of 0.
                long temp = -1L;
                Long requestId = null;
                col++;
                temp = rs.getLong(col);
                if (!rs.wasNull()) {
                    requestId = temp;
                }
                Long workflowId = null;
                col++;
                temp = rs.getLong(col);
                if (!rs.wasNull()) {
                    workflowId = temp;
                }
                Long buildLifeId = null;
                col++;
                temp = rs.getLong(col);
                if (!rs.wasNull()) {
                    buildLifeId = temp;
                }
                result = new WorkflowCase(false);
                result.setId(id);
                result.setVer(ver);
                Handle requestHandle = null;
                if (requestId != null) {
                    requestHandle = new Handle(BuildRequest.class, requestId);
                }
                result.requestHandle = requestHandle;
                Handle workflowHandle = new Handle(Workflow.class, workflowId);
                result.workflowHandle = workflowHandle;
                Handle buildLifeHandle = buildLifeId == null ? null : 
                    new Handle(BuildLife.class, buildLifeId);
                result.buildLifeHandle = buildLifeHandle;
                col++;
                Timestamp timestamp = rs.getTimestamp(col);
                if (timestamp != null) {
                    result.startDate = new Date(timestamp.getTime());
                }
                col++;
                timestamp = rs.getTimestamp(col);
                if (timestamp != null) {
                    result.endDate = new Date(timestamp.getTime());
                }
                col++;
                String statusName = rs.getString(col);
                // A NULL status leaves result.status unset; otherwise the name is mapped back with
                // WorkflowStatusEnum.getEnum, the reverse of getName in insert.
                if (statusName != null) {
                    result.status = WorkflowStatusEnum.getEnum(statusName);
                }
                col++;
                result.priority = WorkflowPriorityEnum.getEnum(rs.getInt(col));
                
                col++;
                // Any stored value other than 1, including 0, reads as not preflight.
                result.preflight = rs.getInt(col) == 1;
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    } //restore
    
    /**
     * A non-preflight case that has a project needs PROJECT_EDIT on that project. Every delete
     * also needs the DELETE_RUNTIME_HISTORY system permission, and both checks run before any SQL.
     */
    @Override
    public void delete(WorkflowCase target)
    throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            Project project = target.getProject();
            // The case's own preflight flag decides both the permission check and which
            // statement is used.
            if (project != null && !target.isPreflight()) {
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_EDIT);
            }
            
            SystemFunction.assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
            
            // delete from database 
            if (!target.isPreflight()) {
                stmt = getConnection().prepareStatement(getStatement("DELETE"));
                stmt.setLong(1, target.getId());
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(DELETE_PREFLIGHT));
                stmt.setLong(1, target.getId());
            }
            int rowChanges = stmt.executeUpdate();

            // Zero affected rows, for example when the case was already removed, is reported as a
            // PersistenceException rather than ignored.
            if (rowChanges == 0) {
                throw new PersistenceException("Failed to remove Workflow Case from database");
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error removing PCase object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // A failure to close is only logged as a warning, so it cannot replace the delete's
            // result or its exception.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close prepared statement: " + e.getMessage());
                }
            }
        }
    }
}
