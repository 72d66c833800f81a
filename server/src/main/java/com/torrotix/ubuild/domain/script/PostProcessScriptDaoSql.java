/*
 * Stores, loads and deletes post-processing scripts with JDBC, using SQL text that getStatement
 * looks up by key. Insert, update and delete first assert the SCRIPT_ADMINISTRATION permission,
 * and insert and update also refuse a name held by another script, found through restoreForName.
 * Update uses a version number for optimistic locking, raising it in the row and then in memory.
 * Restore builds a script from one result row and writes its fields directly. Two query methods
 * list the names of active projects and of library jobs that use a script id, and
 * PostProcessScriptFactory calls them by name.
 */
package com.torrotix.ubuild.domain.script;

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
 * A data access object which handles PostProcessScripts
 */
public class PostProcessScriptDaoSql extends DaoSql<PostProcessScript> {
    private static final Logger log = Logger.getLogger(
            PostProcessScriptDaoSql.class.getName());
    
    /**
     * These are keys passed to getStatement, not SQL text.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT = "GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT";
    protected static final String GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT = "GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT";
    
    /**
     * Insert the given PostProcessScript
     * 
     * @param target the given PostProcessScript to insert
     * @throws PersistenceException
     */
    @Override
    public void insert(PostProcessScript target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        
        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            // The name check comes before any statement is prepared, so a clash writes nothing.
            checkNameConflict(target);

            // insert the object's base table data
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameters are bound in the order id, version, name, description, language, body,
            // and the INSERT statement's placeholders must follow that order.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, target.getName());
            stmt.setString(4, target.getDescription());
            stmt.setString(5, target.getLanguage());
            stmt.setString(6, target.getBody());

            stmt.executeUpdate();
        } 
        catch (Exception e) {
            // Every exception raised above ends up here, including a failed permission check and
            // the IllegalArgumentException from checkNameConflict, and each one is wrapped in
            // PersistenceException.
            throw new PersistenceException(
                    "Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Update the given PostProcessScript
     * 
     * @param target the given PostProcessScript to update
     * @throws PersistenceException
     */
    @Override
    public void update(PostProcessScript target) throws PersistenceException {
        long id = target.getId();

        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // For example, a script loaded at version 4 is written as version 5, and the old version 4
        // is bound at the end.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0;

        try {
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);

            checkNameConflict(target);

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // set the new version on the object's base table
            col++;
            // col counts up from 1, giving the order newVer, name, description, language, body,
            // id, oldVer, and the UPDATE statement must use the same order.
            stmt.setLong(col, newVer);

            // set update values
            col++;
            stmt.setString(col, target.getName());

            col++;
            stmt.setString(col, target.getDescription());

            col++;
            stmt.setString(col, target.getLanguage());
            
            col++;
            stmt.setString(col, target.getBody());

            // specify the object's id
            col++;
            stmt.setLong(col, id);

            // specify the object's previous version
            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // No matching row is taken to mean the stored version has moved on, for example
            // because another writer got there first. The ConcurrentModificationException is
            // caught below and wrapped as well.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // update the version of the object in memory
            target.setVer(newVer);
        } 
        catch (Exception sqle) {
            throw new PersistenceException(
                    "Error updating object in database", sqle);
        } 
        finally {
            close(stmt);
        }
    }
    
    /**
     * Restore the given PostProcessScript
     * 
     * @param rs The ResultSet of the query
     * @return The restored PostProcessScript object
     * @throws PersistenceException
     */
    @Override
    public PostProcessScript restore(ResultSet rs) throws PersistenceException {
        PostProcessScript result = null;

        try {
            // Only the first row is read, and an empty result gives null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String language = rs.getString("LANGUAGE");
                // Any CAN_DELETE value other than zero means the script can be deleted.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String script = rs.getString("SCRIPT");

                // create a new PostProcessScript instance
                result = new PostProcessScript(false);
                result.setId(id);
                result.setVer(ver);

                // inject script values
                ClassMetaData cmd = ClassMetaData
                        .get(PostProcessScript.class);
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
            throw new PersistenceException(
                "Error restoring object from database", e);
        }
    }
    
    public PostProcessScript restoreForName(String name) throws PersistenceException {
        String sql = getStatement(RESTORE_FOR_NAME);
        // The name is the only query parameter, and the result is a single script or, presumably,
        // null when none matches.
        return super.restoreSingleForSQLQuery(sql, name);
    }
    
    /**
     * Restore the PostProcessScript by the given ID
     * 
     * @param id the ID of the PostProcessScript
     * @return the restored PostProcessScript
     * @throws PersistenceException
     */
    @Override
    public PostProcessScript restore(Long id) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }
    
    @Override
    public PostProcessScript[] restoreAll() throws PersistenceException {
        String sql = getStatement("RESTORE_ALL");
        
        return super.restoreAllForSQLQuery(sql, PostProcessScript[].class);
    }
    
    /**
     * Delete the given PostProcessScript
     * 
     * @param target the given PostProcessScript to delete
     * @throws PersistenceException 
     */
    @Override
    public void delete(PostProcessScript target) throws PersistenceException {
        long id = target.getId();

        // prepare the jdbc members
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            // Unlike insert and update, delete does no name check; it simply removes the row by
            // id.
            Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
            
            // delete the object's base table data
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            deleteCount = stmt.executeUpdate();
            
            // Deleting no row counts as a failure. This PersistenceException is thrown directly,
            // since the catch below handles only SQLException.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete script!");
            }
        } 
        catch (SQLException sqle) {
            throw new PersistenceException(
                "Error deleting script in database", sqle);
        } 
        finally {
            close(stmt);
        }
    }

    /**
     * @param id
     * @return String[] containing the names of the active projects using the script.
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForPostProcessScript(Long id) throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();
        
        // prepare the jdbc members
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try { 
            stmt = getConnection().prepareStatement( 
                getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT));
            
            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
            
            // Each row adds one PROJECT_NAME value, and no rows gives an empty array rather than
            // null.
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
            
        } 
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring object from database", e);
        } 
        finally {
            // The result set and statement are closed even when reading fails.
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * @param id
     * @return String[] containing the names of the active library jobs using the script.
     * @throws PersistenceException
     */
    public String[] getActiveLibraryJobNamesForPostProcessScript(Long id) throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();
        
        // prepare the jdbc members
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try { 
            stmt = getConnection().prepareStatement(
                getStatement(GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT));

            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                resultList.add(rs.getString("LIBRARY_JOB_NAME"));
            }
            
        } 
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring object from database", e);
        } 
        finally {
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Checks whether the name of the given script is already in use.
     * @param script the given script
     * @throws Exception 
     */
    private void checkNameConflict(PostProcessScript script) throws Exception {
        String name = script.getName();
        PostProcessScript conflict = restoreForName(name);
        
        // A script found under the same name counts as a clash unless it equals the given script.
        // An IllegalArgumentException then stops the write.
        if (conflict != null && !conflict.equals(script)) {
            throw new IllegalArgumentException(
                "There is already a post processing script with the name " + 
                name);
        }
    }
}
