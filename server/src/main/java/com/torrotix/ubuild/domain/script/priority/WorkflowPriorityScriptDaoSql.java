/*
 * Stores and loads workflow priority scripts with SQL statements looked up by key through
 * getStatement. insert and update write the same scalar columns, and update uses the version
 * number for optimistic locking. restore reads one row and sets fields through reflection metadata
 * rather than setters. Insert, update and delete first check the script administration permission.
 * The class also lists "project - workflow" names for workflows that use a given script, which the
 * factory reaches by method name through a delegate.
 */
package com.torrotix.ubuild.domain.script.priority;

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

public class WorkflowPriorityScriptDaoSql extends DaoSql <WorkflowPriorityScript> {

    private static final Logger log = Logger.getLogger(WorkflowPriorityScriptDaoSql.class.getName());

    /**
     * Keys passed to getStatement to pick the SQL text; they are not SQL themselves.
     */
    protected static final String RESTORE_FOR_NAME =
            "RESTORE_FOR_NAME";
    protected static final String GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT =
            "GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT";

    /**
     * Assert that the user has permission to edit this script.
     */
    protected void assertScriptWritePermission(final WorkflowPriorityScript script) {
        // Checks the global SCRIPT_ADMINISTRATION permission; the outcome does not depend on which
        // script is passed in.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
    }

    /**
     * @see DaoSql#insert(Persistent)
     */
    @Override
    public void insert(final WorkflowPriorityScript script)
            throws PersistenceException {
        // persist scalar values, excluding references
        final long id = script.getId();
        final long ver = script.getVer();
        PreparedStatement stmt = null;

        try {
            // Runs inside the try, so any Exception the check throws reaches the caller as a
            // PersistenceException.
            assertScriptWritePermission(script);
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameter positions must match the placeholder order of the "INSERT" statement: id,
            // version, name, description, language, body.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, script.getName());
            stmt.setString(4, script.getDescription());
            stmt.setString(5, script.getLanguage());
            stmt.setString(6, script.getBody());
            
            stmt.executeUpdate();
        }
        catch (final Exception e) {
            throw new PersistenceException(
                    "Error storing workflow priority script in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see DaoSql#update(Persistent)
     */
    @Override
    public void update(final WorkflowPriorityScript script)
            throws PersistenceException {
        // get the id and version
        final long id = script.getId();
        final long oldVer = script.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The row is written with the next version number, for example 4 becomes 5, while the
        // WHERE clause matches the old version.
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        // verify one and only one row got updated
        int updateCount = 0;

        try {
            // Only SQLException is wrapped in this method, so other exceptions, such as the one
            // thrown when no row matches, reach the caller as they are.
            assertScriptWritePermission(script);
            // set version, name, description, language, body
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(1, newVer);
            stmt.setString(2, script.getName());
            stmt.setString(3, script.getDescription());
            stmt.setString(4, script.getLanguage());
            stmt.setString(5, script.getBody());

            // set where clause: ID, VERSION
            stmt.setLong(6, id);
            // If another update has already changed the stored version, no row matches and
            // updateCount is 0.
            stmt.setLong(7, oldVer);

            updateCount = stmt.executeUpdate();
            // The version on the object is raised only after a row was actually updated, so a
            // failed update leaves the object's version unchanged.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // increment version
            script.setVer(newVer);
        }
        catch (final SQLException sqle) {
            throw new PersistenceException(
                    "Error updating workflow priority script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public WorkflowPriorityScript restore(final ResultSet rs)
            throws PersistenceException {
        WorkflowPriorityScript result = null;

        try {
            // if there's a result
            if (rs.next()) {
                // get the scalars
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                // Any non-zero CAN_DELETE value means the script can be deleted.
                boolean canDelete = (rs.getInt("CAN_DELETE") == 0 ? false : true);
                
                String language = rs.getString("LANGUAGE");
                String script = rs.getString("SCRIPT");

                // instantiate result
                result = new WorkflowPriorityScript(false);

                // set scalars
                result.setId(id);
                result.setVer(ver);

                // use reflection to inject scalars
                ClassMetaData cmd = ClassMetaData.get(WorkflowPriorityScript.class);
                FieldMetaData fmd = null;

                // Fields are set through reflection instead of setters, because the setters call
                // setDirty when a value changes and canDelete has no setter at all.
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                // Single-call form of the getFieldMetaData and injectValue pair used for the other
                // fields.
                cmd.injectFieldValue(result, "language", language);
                
                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
            }
            return result;
        }
        catch (final Exception e) {
            // Any failure while reading the row, including failures from reflection, reaches the
            // caller as a PersistenceException.
            throw new PersistenceException("Error restoring workflow priority script from database", e);
        }
    }

    /**
     * @see DaoSql#restore(java.io.Serializable)
     */
    @Override
    public WorkflowPriorityScript restore(final Long id)
            throws PersistenceException {
        // Runs the statement stored under "RESTORE" with the id as its parameter.
        WorkflowPriorityScript script = super.restoreSingleForQuery("RESTORE", id);

        return script;
    }

    /**
     * @see DaoSql#restoreAll()
     */
    @Override
    public WorkflowPriorityScript[] restoreAll()
            throws PersistenceException {
        final String sql = getStatement("RESTORE_ALL");

        return super.restoreAllForSQLQuery(sql, WorkflowPriorityScript[].class);
    }
    
    /**
     * Return a specific script given an exact name
     * @param name
     * @return
     * @throws PersistenceException
     */
    public WorkflowPriorityScript restoreForName(String name) throws PersistenceException {
        final String sql = getStatement(RESTORE_FOR_NAME);

        // The name is passed as the single query parameter, so only an exact name match is found.
        return super.restoreSingleForSQLQuery(sql, name);
    }

    @Override
    public void delete(final WorkflowPriorityScript script)
            throws PersistenceException {
        // Permission is checked before the base class removes the row.
        assertScriptWritePermission(script);
        super.delete(script);
    }
    
    /**
     * Return workflows where the specified script is used as a priority configuration.
     * 
     * @param id the id of the workflow priority script to check
     * @return a set of strings with the format 'project_name - workflow_name'
     */
    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(Long id)
            throws PersistenceException {
        ArrayList<String> resultList = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String[] result = null;

        try {
            stmt = getConnection().prepareStatement(
                    getStatement(GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT));
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            while (rs.next()) {                
                // Each row becomes "PROJECT_NAME - WORKFLOW_NAME", for example "Alpha - Nightly".
                resultList.add(rs.getString("PROJECT_NAME") + " - " + 
                               rs.getString("WORKFLOW_NAME"));
            }
        }
        catch (final Exception e) {
            throw new PersistenceException(
                    "Error restoring workflow priority script from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // Gives an empty array when no workflow uses the script, which delete in
        // WorkflowPriorityScript reads as "not in use".
        result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;

    }

}
