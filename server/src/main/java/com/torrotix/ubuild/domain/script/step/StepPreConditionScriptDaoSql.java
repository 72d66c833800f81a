package com.torrotix.ubuild.domain.script.step;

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

/**
 * SQL persistence for StepPreConditionScript. Statements are looked up by name through
 * getStatement.
 */
public class StepPreConditionScriptDaoSql extends DaoSql<StepPreConditionScript> {
    
    private static final Logger log = Logger.getLogger(StepPreConditionScriptDaoSql.class.getName());

    /*
     * Statement names.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT = 
        "GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT";
    protected static final String GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT = 
        "GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT";

    /**
     * Saves scripts of type StepPreConditionScript to the database.
     * @param target A script of type StepPreConditionScript to be
     *           inserted into the database
     * @throws PersistenceException if there is an error persisting the data
     */
    public void insert(StepPreConditionScript target) throws PersistenceException {
        // id and version are written as the target already holds them. Insert does not bump the
        // version.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            // Inside the try, so a permission failure or a name conflict reaches callers wrapped
            // in PersistenceException.
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            checkNameConflict(target);
            
            // Parameter order must match the INSERT statement. CAN_DELETE is not written here.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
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

    /**
     * Updates an existing instance in the database.
     * @param target A script of type StepPreConditionScript to be
     *           updated in the database
     * @throws PersistenceException if there is an error persisting the data
     */
    public void update(StepPreConditionScript target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: the row is matched on id and the old version, and the version is
        // bumped by one. Version 3 becomes 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0;
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            checkNameConflict(target);
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // Each col++ must follow the UPDATE statement's order: version, name, description,
            // language, body, then id and old version.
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
            stmt.setLong(col,  id);

            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            // No matching row means another update changed the version, or the row is gone. The
            // catch below wraps this in PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The in-memory version advances only after the row was really updated.
            target.setVer(newVer);
        }
        catch (Exception sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        } 
        finally {
            close(stmt);
        }
    }
    
    /**
     * Restores an object of type StepPreConditionScript from the database.
     * @param rs the result set from which a StepPreConditionScript object will be stored.
     * @return A fully populated object of type StepPreConditionScript
     * @throws PersistenceException if the object cannot be retrieved from the database
     */
    public StepPreConditionScript restore(ResultSet rs) throws PersistenceException {
        
        StepPreConditionScript result = null;
        try {
            // Only the first row is read. An empty result returns null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                
                String name  = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String script = rs.getString("SCRIPT");
                // Any non-zero CAN_DELETE counts as deletable.
                boolean canDelete = (rs.getInt("CAN_DELETE") != 0);
                
                //create new, empty script instance.
                result = new StepPreConditionScript(false);
                //set id & ver
                result.setId(id);
                result.setVer(ver);
                
                // Fields are injected by name rather than through the setters, which would call
                // setDirty. canDelete has no setter at all. The names must match the declared
                // fields.
                ClassMetaData cmd = ClassMetaData.get(StepPreConditionScript.class);
                FieldMetaData fmd = null;

                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);

                cmd.injectFieldValue(result, "language", rs.getString("LANGUAGE"));
                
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
    
    /**
     * Restores a single instance of StepPreConditionScript from the database
     * based on the name field specified.
     * @param name The string value of a name to match in restoring a script of type StepPreConditionScript
     * @return A single StepPreConditionScript or null if no record is found
     * @throws PersistenceException if an unusual database error occurs
     */
    public StepPreConditionScript restoreForName(String name) throws PersistenceException {
        String sql = getStatement(RESTORE_FOR_NAME);
        // Returns null when no row has that name.
        return super.restoreSingleForSQLQuery(sql, name);
    }
    
    /**
     * Restores a single instance of StepPreConditionScript by doing a search on the
     * id field.
     * @param id The id of the object to restore
     * @return The StepPreConditionScript found
     * @throws PersistenceException if the object is not found or if an unusual 
     *           database error occurs
     */
    public StepPreConditionScript restore(Long id) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }
    
    /**
     * Restores all step pre-condition scripts from the database.
     * @return An array of all StepPreConditionScript found
     * @throws PersistenceException if an unusual database error occurs
     */
    public StepPreConditionScript[] restoreAll() throws PersistenceException {
        String sql = getStatement("RESTORE_ALL");
        return super.restoreAllForSQLQuery(sql, StepPreConditionScript[].class);
    }
    
    /**
     * Deletes the record representing a StepPreConditionScript from the database. Throws an 
     * exception if the record isn't deleted.
     * @param target The instance we are attempting to delete
     * @throws PersistenceException If an error occurs deleting the database record
     */
    public void delete(StepPreConditionScript target) throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            // Only SQLException is wrapped below. Other exceptions, such as a permission failure,
            // propagate unchanged.
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            deleteCount = stmt.executeUpdate();
            // Deleting nothing is treated as an error, not silently ignored.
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

    /**
     * Get an array of the names of all projects that are actively
     * using this step pre-condition script in their workflow.
     */
    public String[] getActiveProjectNamesForStepPreConditionScript(Long id)
    throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Get any active projects that are using this step pre-condition script.
            stmt = this.getConnection()
                .prepareStatement(
                        getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT));
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // One entry per returned row, kept in query order.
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

        // Always an array; empty when nothing uses the script.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Get an array of the names of all library jobs that are actively
     * using this step pre-condition script in their workflow.
     */
    public String[] getLibraryJobNamesForStepPreConditionScript(Long id)
    throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Get any library jobs that are actively using this step pre-condition script.
            stmt = getConnection()
                .prepareStatement(
                        getStatement(GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT));
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            while (rs.next()) {
                resultList.add(rs.getString("JOB_NAME"));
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

    /************************* Private Methods ***********************/
    
    /**
     * The method verifies that there is no other StepPreConditionScript with the same name.
     * @param script A StepPreConditionScript to check
     * @throws Exception
     */
    private void checkNameConflict(StepPreConditionScript script) throws Exception {
        String name = script.getName();
        StepPreConditionScript conflict = restoreForName(name);
        // The script found under the name is allowed when it equals the one being saved, so an
        // update that keeps its own name passes.
        if (conflict != null && !conflict.equals(script)) {
            throw new IllegalArgumentException("There is already a step pre-condition script with the name " + name);
        }
    }
    
}
