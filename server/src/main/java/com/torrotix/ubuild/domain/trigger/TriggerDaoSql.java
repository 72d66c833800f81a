/*
 * Stores triggers as rows holding the id, version, concrete class name, an XML form of the
 * trigger, the workflow id, the priority id and an enabled flag. Rows are restored through a
 * marshaller chosen by that class name. Each write, delete and restore-all call first asserts a
 * project permission: edit for changes, view for reads. update uses the version as an optimistic
 * lock, and the restore-all queries call restore repeatedly, one row per call, until it returns
 * null.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  SQL Database specific DAO.
 */
public class TriggerDaoSql<T extends Trigger> extends DaoSql<T> {
    private static final Logger log = Logger.getLogger(TriggerDaoSql.class);
    /**
     * Keys passed to getStatement to look up the SQL text of each query.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW = "RESTORE_ALL_FOR_WORKFLOW";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_EVENT_TRIGGERS = "RESTORE_ALL_EVENT_TRIGGERS";

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(T target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;

        // Checked before any SQL runs; getProject goes through the workflow, so the target needs a
        // workflow handle.
        Authority.getInstance().assertPermission(target.getProject(), UBuildAction.PROJECT_EDIT);

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameters are bound in this order, which must match the INSERT statement's
            // placeholders: id, version, class, XML, workflow id, priority id, enabled flag.
            int col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            Handle workflowHandle = target.workflowHandle;
            stmt.setLong(++col, workflowHandle.getId());
            stmt.setInt(++col, target.getPriority().getId());
            // Enabled is stored as 1 or 0 and read back with readBoolean in restore.
            stmt.setInt(++col, target.isEnabled() ? 1 : 0);
            stmt.executeUpdate();

            // Reached only after executeUpdate returns, so a failed insert never calls fixate on
            // the property map.
            target.propertyname2value.fixate();
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(T target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        // Optimistic lock: the row is written with newVer only where its stored version still
        // equals oldVer.
        long newVer = oldVer + 1;

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        }

        Authority.getInstance().assertPermission(target.getProject(), UBuildAction.PROJECT_EDIT);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            int col = 0;
            // The SET values are bound first and the id and old version for the WHERE clause last,
            // matching the UPDATE statement's placeholder order.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            DaoSqlHelper.setLong(stmt, ++col, target.workflowHandle);
            stmt.setInt(++col, target.getPriority().getId());
            stmt.setInt(++col, target.isEnabled() ? 1 : 0);
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();

            // Zero rows means no row has this id and version. For example, if another writer
            // already moved version 3 to 4, this update with oldVer 3 matches nothing and the
            // concurrent change is reported.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a successful write, e.g. 3 becomes 4, so
            // the next update uses 4 in its WHERE clause.
            target.setVer(newVer);
            target.propertyname2value.fixate();
        } catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        } catch (MarshallingException e) {
            throw new PersistenceException("Error updating object in database", e);
        } finally {
            close(stmt);
        }
    }

    
    @Override
    public T restore(ResultSet rs) throws PersistenceException {
        T result = null;
        
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String className = rs.getString("CLASS");
                Handle workflowHandle = DaoSqlHelper.readHandle(rs, Workflow.class, "WORKFLOW_ID");
                WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(rs.getInt("PRIORITY"));
                boolean enabled = DaoSqlHelper.readBoolean(rs, "IS_ENABLED");
                Reader dr = rs.getCharacterStream("DATA");
                
                // The CLASS column picks the marshaller, so each row comes back as the subclass it
                // was stored as.
                result = (T) getMarshaller(className).loadFrom(dr);
                result.propertyname2value.fixate();
                result.setId(id);
                result.setVer(ver);
                // These fields are set after the XML is loaded, so the workflow handle, enabled
                // flag and priority come from the row's own columns.
                result.workflowHandle = workflowHandle;
                result.enabled = enabled;
                result.priority = priority;
            }
            return result;
        }
        catch (Exception e) {
            // Any failure, including marshalling errors, is wrapped in a PersistenceException.
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    public Trigger[] restoreAllForWorkflow(Handle handle) throws PersistenceException {
        List<Trigger> resultList = new ArrayList<Trigger>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The workflow is dereferenced only to find its project for the view-permission check; the
        // query itself uses the handle's id.
        Workflow workflow = (Workflow) handle.dereference();
        Authority.getInstance().assertPermission(workflow.getProject(), UBuildAction.PROJECT_VIEW);
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_WORKFLOW));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            Trigger target = null;
            // Each call to restore consumes one row; the first null ends the loop.
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Triggers", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Trigger", e);
        }
        finally {
            close(rs, stmt);
        }
        
        Trigger[] result = new Trigger[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Restore All Triggers for Project. 
     * 
     * @param project Project that own this Trigger.
     * @return array of Triggers for given project.
     * @throws PersistenceException
     */
    public Trigger[] restoreAllForProject(Project project) 
            throws PersistenceException {
        // Converts the project to a handle and reuses the handle overload, so both share one query
        // and one permission check.
        return restoreAllForProject(Handle.valueOf(project));
    }
    
    /**
     * Restore All Triggers for Project. 
     * @param handle Handle to Project that own this Trigger.
     * @return array of Triggers for given project.
     * @throws PersistenceException
     */
    public Trigger[] restoreAllForProject(Handle handle) 
            throws PersistenceException {
        List<Trigger> resultList = new ArrayList<Trigger>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The permission is checked on the handle itself, without dereferencing the project.
        Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_PROJECT));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            Trigger target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Triggers", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Trigger", e);
        }
        finally {
            // The statement is closed before its result set, and any exception from either close
            // is ignored, so it cannot replace an exception already thrown.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    // nothing to do
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    // nothing to do
                }
            }
        }
        
        // No matching rows gives an empty array, never null.
        return resultList.toArray(new Trigger[resultList.size()]);
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void delete(T persistent) throws PersistenceException {
        // Edit permission on the owning project is required before deletion is handed to the base
        // class.
        Authority.getInstance().assertPermission(persistent.getProject(), UBuildAction.PROJECT_EDIT);
        super.delete(persistent);
    }
}
