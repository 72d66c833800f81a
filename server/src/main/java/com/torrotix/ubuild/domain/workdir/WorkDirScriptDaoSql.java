/*
 * Stores, updates, deletes and reads back work dir script records using SQL text that getStatement
 * looks up by key. insert and update first assert the SCRIPT_ADMINISTRATION permission and then
 * reject a name already held by a different script, which they find through restoreForName. update
 * uses the VERSION column for optimistic locking. restore(ResultSet) turns one result row into a
 * WorkDirScript, and the DaoSql helpers use it for restore by id, by name and for all rows. The
 * remaining queries find the projects, library jobs and source config templates that refer to a
 * script, and whether anything refers to it at all.
 */
package com.torrotix.ubuild.domain.workdir;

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

public class WorkDirScriptDaoSql 
extends DaoSql<WorkDirScript> {
    /**
     * Only update writes to this logger, tracing the old and new version numbers at debug level.
     */
    private static final Logger log = Logger.getLogger(WorkDirScriptDaoSql.class.getName());

    /**
     * These keys are handed to getStatement to fetch the SQL text, so each must match a statement
     * defined under that name.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT = "GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT";
    static final String IS_USED_WORK_DIR_SCRIPT = "IS_USED_WORK_DIR_SCRIPT";
    static final String GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT = "GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT";
    static final String GET_SOURCE_CONFIG_TEMPLATE_NAMES_FOR_WORK_DIR_SCRIPT = "GET_SOURCE_CONFIG_TEMPLATE_NAMES_FOR_WORK_DIR_SCRIPT";

    /**
     * Constructor.
     */
    public WorkDirScriptDaoSql() {
    }

    @Override
    public void insert(WorkDirScript target)
    throws PersistenceException {
        // insert binds the id and version exactly as they are on the target and does not change
        // them.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;

        try {
            // The permission check and the name check both run before any statement is prepared,
            // so a rejected call writes nothing. Any exception they throw, including the
            // IllegalArgumentException from checkNameConflict, is wrapped in a
            // PersistenceException by the catch below.
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            this.checkNameConflict(target);
            
        
            stmt = getConnection().prepareStatement(
                getStatement("INSERT"));

            // The counter is pre-incremented, so the first parameter is 1. The binding order (id,
            // version, name, description, path) must match the placeholders of the INSERT
            // statement.
            int col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            stmt.setString(++col, target.getPathScript());

            stmt.executeUpdate();
        } 
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } 
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(WorkDirScript target) 
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // For example, a target loaded at version 3 is written with version 4, but only where its
        // id matches and the stored version is still 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            this.checkNameConflict(target);
            
            stmt = getConnection().prepareStatement(
                getStatement("UPDATE"));

            // The new values come first, and id and old version come last for the WHERE clause.
            // This order must match the UPDATE statement.
            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            stmt.setString(++col, target.getPathScript());
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            // Zero rows means no row matched both the id and the old version, so another writer
            // changed it or the row is gone. The exception is thrown inside the try, so callers
            // receive it wrapped in a PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The version on the object advances only after a row was actually updated, so a
            // failed update leaves the caller's object at its old version.
            target.setVer(newVer);
        } 
        catch (Exception sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        } 
        finally {
            close(stmt);
        }
    }

    @Override
    public void delete(WorkDirScript target)
    throws PersistenceException {
        long id = target.getId();

        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            stmt = getConnection().prepareStatement(
                getStatement("DELETE"));

            // Only the id is bound, so a delete does not check the version.
            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();
            // Zero rows means no script had this id. This PersistenceException is not an
            // SQLException, so it passes through the catch below unwrapped.
            if (deleteCount == 0) {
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

    @Override
    public WorkDirScript restore(ResultSet rs)
    throws PersistenceException {
        WorkDirScript result = null;
        try {
            // Only one row is read. When the cursor has no row, the method returns null instead of
            // throwing.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String path = rs.getString("PATH");

                // CAN_DELETE is read as an int. Any non-zero value becomes true and 0 becomes
                // false.
                int canDelete = rs.getInt("CAN_DELETE");

                result = new WorkDirScript(false);
                result.setId(id);
                result.setVer(ver);
                
                // The values are written through field metadata looked up by name, so these
                // strings must match the field names declared in WorkDirScript. The PATH column
                // goes into the field named workDirPath.
                ClassMetaData cmd = ClassMetaData.get(WorkDirScript.class);
                FieldMetaData fmd = null;
                
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                fmd = cmd.getFieldMetaData("workDirPath");
                fmd.injectValue(result, path);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete == 0 ? false : true);
            }
            return result;
        } 
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    public WorkDirScript restoreForName(String name) 
    throws PersistenceException {
        // checkNameConflict calls this method, so insert and update rely on it to find an existing
        // script with the same name.
        String sql = getStatement(RESTORE_FOR_NAME);
        return super.restoreSingleForSQLQuery(sql, name);
    }

    @Override
    public WorkDirScript restore(Long id) 
    throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }

    @Override
    public WorkDirScript[] restoreAll() 
    throws PersistenceException {
        String sql = getStatement("RESTORE_ALL");
        return super.restoreAllForSQLQuery(sql, WorkDirScript[].class);
    }

    public String[] getProjectNamesForWorkDirScript(Long scriptId) 
    throws PersistenceException {
        // Each row adds its PROJECT_NAME in query order, and no matching rows gives an empty array
        // instead of null. The finally block closes the result set and the statement whether or
        // not the query fails.
        ArrayList<String> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT));
            stmt.setLong(1, scriptId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        // The list is copied into an array sized to fit, so the returned array has exactly one
        // entry per row.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * This method follows the same pattern as the project query and reads the LIBRARY_JOB_NAME
     * column.
     */
    public String[] getActiveLibraryJobNamesForAgentFilterScript(Long id) 
    throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT));    
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("LIBRARY_JOB_NAME"));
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

    public String[] getSourceConfigTemplateNamesForWorkDirScript(Long id) 
    throws PersistenceException {
        // This method follows the same pattern as the project query and reads the
        // SOURCE_CONFIG_NAME column.
        ArrayList<String> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_SOURCE_CONFIG_TEMPLATE_NAMES_FOR_WORK_DIR_SCRIPT));    
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("SOURCE_CONFIG_NAME"));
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
     * @param scriptId
     * @return True if the usage query returns any row for the script
     * @throws PersistenceException
     */
    public boolean isUsedWorkDirScript(Long scriptId) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(IS_USED_WORK_DIR_SCRIPT));
            
            // The same id is bound to four placeholders, so IS_USED_WORK_DIR_SCRIPT must take the
            // script id at each of positions 1 to 4.
            stmt.setLong(1, scriptId);
            stmt.setLong(2, scriptId);
            stmt.setLong(3, scriptId);
            stmt.setLong(4, scriptId);
            rs = stmt.executeQuery();
            // Only whether a first row exists matters. The row's content is never read.
            result = rs.next();
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Fails if a different script already uses the same name.
     */
    private void checkNameConflict(WorkDirScript script)
    throws Exception {
        String name = script.getName();

        // For example, saving script 5 named "x" fails if script 7 is already named "x". Re-saving
        // script 5 under its own name passes, because the match equals the target.
        WorkDirScript conflict = this.restoreForName(name);
        if (conflict != null && !conflict.equals(script)) {
            throw new IllegalArgumentException(
                "There is already a work dir script with the name " + name);
        }
    }
}
