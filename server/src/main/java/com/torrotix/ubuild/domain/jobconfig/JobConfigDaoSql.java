/*
 * Stores JobConfig rows with JDBC prepared statements taken by key from getStatement, and loads
 * them back as JobConfig objects. Insert, update and delete first run JobConfig's permission
 * checks. Update uses the VERSION column for optimistic locking. The list and by-name queries are
 * limited to the job resource ids the current user may view, fetched fresh on each call. The
 * remaining lookups report which projects and workflow definitions reference a job config id.
 * Every statement and result set is closed in a finally block, whether the call succeeds or fails.
 */
package com.torrotix.ubuild.domain.jobconfig;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class JobConfigDaoSql 
    extends DaoSql<JobConfig> {
    // **********************************************************************************************
    // CLASS
    // **********************************************************************************************
    private static final Logger log = Logger.getLogger(JobConfigDaoSql.class.getName());
    /**
     * Keys passed to getStatement to select named SQL text, not SQL themselves.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_FOR_WORK_DIR_SCRIPT = "RESTORE_ALL_FOR_WORK_DIR_SCRIPT";
    private static final String RESTORE_ALL_INACTIVES = "RESTORE_ALL_INACTIVES";
    private static final String GET_PROJECT_NAMES_USING_JOB_CONFIG = 
        "GET_PROJECT_NAMES_USING_JOB_CONFIG";
    private static final String GET_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG = 
        "GET_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG";
    private static final String GET_WORKFLOW_DEFINITION_JOB_CONFIGS_USING_JOB_CONFIG =
        "GET_WORKFLOW_DEFINITION_JOB_CONFIGS_USING_JOB_CONFIG";
    
    
    // **********************************************************************************************
    // INSTANCE
    // **********************************************************************************************
    @Override
    public void insert(JobConfig jobConfig) 
            throws PersistenceException {
        // The id and version are taken from the object as they are; insert does not assign or
        // increment them.
        long id = jobConfig.getId();
        long ver = jobConfig.getVer();
        PreparedStatement stmt = null;
        
        try {
            int col = 0;
            // The permission check runs inside the try, so a checked failure from it is logged and
            // wrapped like a database error.
            JobConfig.assertCreatePermission();
            
            // insert into database
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // The setters must follow the placeholder order of the INSERT statement text; col
            // counts up from 1 so a new column only needs inserting at its position.
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, jobConfig.getName());
            stmt.setString(++col, jobConfig.getDescription());
            // Booleans are stored as integers: hidden becomes 1, visible becomes 0.
            stmt.setInt(++col, jobConfig.isHidden() ? 1 : 0);
            stmt.setString(++col, jobConfig.getSecurityResourceId());
            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged so the general catch below does not wrap
            // them in a PersistenceException.
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing job in database: " + e.getMessage(), e);
            throw new PersistenceException(
                    "Error storing job in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(JobConfig jobConfig) 
    throws PersistenceException {
        // gather the ids from the object
        long id = jobConfig.getId();
        long oldVer = jobConfig.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // Example: an object read at version 3 writes VERSION 4 with a WHERE on ID and VERSION 3.
        // If another writer already moved the row to 4, no row matches.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            int col = 0;
            JobConfig.assertWritePermission(jobConfig);
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(++col, newVer);
            stmt.setString(++col, jobConfig.getName());
            stmt.setString(++col, jobConfig.getDescription());
            stmt.setInt(++col, jobConfig.isHidden() ? 1 : 0);
            // The column holds the inverse of the flag: an active config stores 0 and an inactive
            // one stores 1.
            stmt.setInt(++col, jobConfig.isActive() ? 0 : 1);
            // The last two parameters select the row by id and by the version the caller last saw,
            // which is what makes the update conditional.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();
            
            // Zero updated rows means the version no longer matches, or the row is gone. Both
            // cases are reported as a concurrent modification.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is bumped only after a successful update. On failure the
            // object keeps its old version, so it still describes what it last read.
            jobConfig.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating job in database", sqle);
        }
        finally {
            close(stmt); 
        }
    }

    @Override
    public void delete(JobConfig jobConfig) 
    throws PersistenceException {
        // extract ids from object
        long id = jobConfig.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        // delete from DB
        try {
            // Deleting needs write permission on the config, the same check that update uses.
            JobConfig.assertWritePermission(jobConfig);
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            
            // Deleting an id with no row is treated as an error rather than a silent no-op.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete job!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting job in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public JobConfig restore(ResultSet rs) 
    throws PersistenceException {
        JobConfig result = null;
        
        try {
            // Only the first row is read. An empty result set yields null rather than an
            // exception.
            if (rs.next()) {
                // restore IDs
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
    
                // restore non-key properties
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                boolean hidden = rs.getInt("HIDDEN") != 0;
                // INACTIVE is inverted back: 0 in the database means active.
                boolean active = rs.getInt("INACTIVE") == 0; 
                String resourceId = rs.getString("RESOURCE_ID");
    
                // create return object and set core properties
                result = new JobConfig();
                result.setId(id);
                result.setVer(ver);
                // The fields are assigned directly rather than through their setters.
                result.name = name;
                result.description = desc;
                result.hidden = hidden;
                result.active = active;
                result.setSecurityResourceId(resourceId);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring job from database", e);
        }
    }

    public JobConfig[] restoreAllForWorkdirScript(Handle handle) 
    throws PersistenceException {
        // This query takes only the handle and does not apply the per-user resource id filter used
        // by the other restore methods.
        return restoreAllForQuery(RESTORE_ALL_FOR_WORK_DIR_SCRIPT, 
                JobConfig[].class, handle);
    }
    
    @Override
    public JobConfig[] restoreAll() 
    throws PersistenceException {
        // The set of viewable ids drives both the statement and its parameters. Its size is passed
        // when building the SQL, and the same set is handed to the query.
        Set<String> idSet = getViewableJobResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        
        return super.restoreAllForSQLQuery(sql, JobConfig[].class, idSet);
    }
    
    public JobConfig[] restoreAllInactives() 
    throws PersistenceException {
        Set<String> idSet = getViewableJobResourceIdsForUser();
        // Like restoreAll, but uses the inactive-configs statement with the same per-user id
        // filtering.
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_INACTIVES, idSet.size());
        
        return super.restoreAllForSQLQuery(sql, JobConfig[].class, idSet);
    }
    
    public JobConfig restoreForName(String name) 
    throws PersistenceException {
        // validate params
        Validate.isTrue(!StringUtils.isBlank(name), 
                "Blank name not allowed");
        
        Set<String> idSet = getViewableJobResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        
        // The name is trimmed before matching, so " nightly " looks up "nightly".
        return super.restoreSingleForSQLQuery(sql, name.trim(), idSet);
    }

    /**
     * Looks up the names of projects whose work configuration 
     * uses the JobConfig.
     * 
     * 
     * @param jcHandle
     * @return An array of project names or the empty array.
     * @throws PersistenceException
     */
    public String[] getProjectNamesUsingJobConfig(Handle jcHandle) 
    throws PersistenceException {
        // Names are collected in a list because the row count is not known until the result set
        // has been read.
        List<String> resultList = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(
                    getStatement(GET_PROJECT_NAMES_USING_JOB_CONFIG));
            stmt.setLong(++col, jcHandle.getId());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME");
                
                // Rows with a null PROJECT_NAME are skipped, so the array can be shorter than the
                // number of rows returned.
                if (projectName != null) {
                    resultList.add(projectName);
                }
                
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring jobs", e);
        }
        catch (Exception e) {
            // Non-SQL failures are wrapped too, with a different message, so callers only ever see
            // PersistenceException.
            throw new PersistenceException("Unknown error restoring job", e);
        }
        finally {
            close(rs, stmt);
        }
        // translate result list
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * @param jcHandle
     * @return An array of WorkflowDefinitions names or an empty string array.
     * @throws PersistenceException
     */
    public String[] getAllWorkflowNamesUsingJobConfig(Handle jcHandle) 
    throws PersistenceException {
        List<String> resultList = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(
                    getStatement(GET_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG));
            stmt.setLong(++col, jcHandle.getId());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String wDefName = rs.getString("WORKFLOW_DEFINITION_NAME");
                // Null names are dropped, as in getProjectNamesUsingJobConfig.
                if (wDefName != null) {
                    resultList.add(wDefName);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        // translate result list
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Checks if any WorkflowDefinitionJobConfigs use the JobConfig.
     * 
     * @param id
     * @return true if any WorkflowDefinitionJobConfigs use the JobConfig.
     * @throws PersistenceException if there was an error checking.
     */
    public boolean checkWorkflowDefinitionJobConfigsUsingJobConfig(Long id) 
    throws PersistenceException {
        boolean inUse = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(GET_WORKFLOW_DEFINITION_JOB_CONFIGS_USING_JOB_CONFIG));

            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
    
            // Only the existence of a first row matters; further rows are never read.
            if (rs.next()) {
                inUse = true;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error checking for WorkflowDefinitionJobConfigs that reference " 
                                         + "the JobConfig: " 
                                         + e.getMessage(), 
                                           e);
        }
        finally {
            close(rs, stmt);
        }
        
        return inUse;
    }
    
    
    /**
     * Returns the resource ids on which the DAO's user field holds JOB_VIEW permission for the job
     * resource type. A new SecurityHelper is created on each call.
     */
    private Set<String> getViewableJobResourceIdsForUser()
    throws PersistenceException {
        try {
            SecurityHelper helper = 
                new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_JOB;
            UBuildAction action = UBuildAction.JOB_VIEW;
            
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException("Error getting jobs the user has access to.", e);
        }
    }
}
