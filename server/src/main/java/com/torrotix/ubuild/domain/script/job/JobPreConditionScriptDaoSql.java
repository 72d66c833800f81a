/*
 * Stores, loads and deletes job pre-condition scripts through named SQL statements obtained from
 * getStatement, and lists the active projects and library workflow definitions that reference a
 * script. Insert, update and delete first assert script administration permission, and insert and
 * update also reject a name held by a different script. Update bumps a version number and treats
 * zero updated rows as a concurrent modification. Restore builds the object without the
 * permission-checking constructor and injects fields directly, bypassing the dirty-marking
 * setters.
 */
package com.torrotix.ubuild.domain.script.job;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class JobPreConditionScriptDaoSql extends DaoSql<JobPreConditionScript> {
    
    private static final Logger log = Logger.getLogger(JobPreConditionScriptDaoSql.class.getName());

    /*============================================================================
     * Constants
     *============================================================================*/
    /**
     * SQL statement names
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * The factory reaches the two name-list queries through delegates that name the DAO methods as
     * strings; these constants only select the SQL statement text.
     */
    protected static final String GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT =
        "GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT";
    protected static final String GET_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT = 
        "GET_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT";

    /*============================================================================
     * Operations
     *============================================================================*/
    public void insert(JobPreConditionScript target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            // The name check runs before the statement is prepared, and a conflict reaches the
            // caller wrapped in PersistenceException by the broad catch below.
            checkNameConflict(target);
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameter positions must match the INSERT statement's placeholders: id, version,
            // name, description, language, body.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, target.getName());
            stmt.setString(4, target.getDescription());
            stmt.setString(5, target.getLanguage());
            stmt.setString(6, target.getBody());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public void update(JobPreConditionScript target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        if(log.isDebugEnabled()) {
            log.debug("id: " + id + ", oldVer: " + oldVer);
        }
        
        // The new version is one more than the loaded one, e.g. a script loaded at version 3 is
        // written with 4.
        long newVer = oldVer + 1;
        if(log.isDebugEnabled()) {
            log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        }
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        // col is incremented before each bind, so parameters run 1 to 7: new version, name,
        // description, language, body, id, old version.
        int col = 0;
        
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            checkNameConflict(target);
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            stmt.setString(col, target.getLanguage());
            col++;
            stmt.setString(col, target.getBody());
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            if (updateCount == 0) {
                // Zero updated rows is taken as a concurrent modification; this exception is
                // caught below and reaches the caller wrapped in PersistenceException.
                throw new ConcurrentModificationException();
            }
            
            // Set only after a successful update, so a failed write leaves the in-memory version
            // at oldVer.
            target.setVer(newVer);
        }
        catch (Exception sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    public JobPreConditionScript restore(ResultSet rs) throws PersistenceException {
        JobPreConditionScript result = null;
        
        try {
            // Only the first row is read; an empty result set yields null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                // Any nonzero CAN_DELETE value means deletable, e.g. 1 gives true and 0 gives
                // false.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String language = rs.getString("LANGUAGE");
                String script = rs.getString("SCRIPT");
    
                // The boolean constructor skips the permission check of the no-argument one, so
                // loading requires no script administration right.
                result = new JobPreConditionScript(false);
                result.setId(id);
                result.setVer(ver);
                
                // Values are injected through metadata rather than setters because the setters
                // call setDirty, which would flag a freshly loaded script as modified; canDelete
                // has no setter at all.
                ClassMetaData cmd = ClassMetaData.get(JobPreConditionScript.class);
                FieldMetaData fmd = null;
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                cmd.injectFieldValue(result, "language", language);
                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);
                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    public JobPreConditionScript restoreForName(String name) throws PersistenceException {
        String sql = getStatement(RESTORE_FOR_NAME);
        return super.restoreSingleForSQLQuery(sql, name);
    }
    
    @Override
    public JobPreConditionScript restore(Long id) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }
    
    @Override
    public JobPreConditionScript[] restoreAll() throws PersistenceException {
        String sql = getStatement("RESTORE_ALL");
        return super.restoreAllForSQLQuery(sql, JobPreConditionScript[].class);
    }
    
    public void delete(JobPreConditionScript target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            deleteCount = stmt.executeUpdate();
            
            if (deleteCount == 0) {
                // Zero deleted rows is reported as a PersistenceException here; the catch below
                // wraps only SQLException.
                throw new PersistenceException("Could not delete script!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * The factory calls this method by its exact name with a Long parameter through
     * GenericNonPersistentDelegate, so its name and signature must stay in step with that call.
     */
    public String[] getActiveProjectNamesForJobPreConditionScript(Long id)
    throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT));
            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                // Each row adds one PROJECT_NAME in query order; no rows gives an empty array,
                // which JobPreConditionScript.delete reads as not in use.
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Same pattern as the project lookup, reading WORKFLOW_DEFINITION_NAME from its own statement;
     * the factory also calls this by its exact method name.
     */
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(Long id)
    throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT));
            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                resultList.add(rs.getString("WORKFLOW_DEFINITION_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Check for a script with the same name as the input and throw an
     * exception if found.
     * @param script
     * @throws IllegalArgumentException
     * @throws PersistenceException
     */
    private void checkNameConflict(JobPreConditionScript script) throws Exception {
        String name = script.getName();
        JobPreConditionScript conflict = restoreForName(name);
        
        // A found script equal to the target is not a conflict, so storing a script under its own
        // unchanged name passes, while a different script holding the name is rejected.
        if (conflict != null && !conflict.equals(script)) {
            throw new IllegalArgumentException(
                "There is already a job pre-condition script with the name " + name);
        }
    }
}
