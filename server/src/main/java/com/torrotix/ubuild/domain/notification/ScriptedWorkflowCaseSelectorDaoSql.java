/*
 * Maps ScriptedWorkflowCaseSelector objects to rows with ID, VERSION, NAME, DESCRIPTION, TYPE and
 * SCRIPT columns, using SQL text looked up by key through getStatement. Insert and update first
 * call checkNameConflict, which asks the factory's restoreForName (run as a unit-of-work delegate)
 * whether a different selector already holds the name. Update is optimistic: it matches the old id
 * and version and raises the version only when a row changed. restore builds a selector from the
 * first row of a result set by injecting fields through class metadata. Methods that prepare a
 * statement close it in finally.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Persists the state of a {@link ScriptedWorkflowCaseSelector ScriptedWorkflowCaseSelector's} subclasses to a Sql database.
 */
public class ScriptedWorkflowCaseSelectorDaoSql
extends DaoSql {
    
    private static final Logger log = Logger.getLogger(ScriptedWorkflowCaseSelectorDaoSql.class.getName());
    
    /**
     * Statement key for the name lookup used by restoreForName.
     */
    final static String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    /**
     * Statement key for the query listing scheme names that use a selector id.
     */
    final static String GET_NOTI_SCHEME_USING_CASE_SELECTOR = "GET_NOTI_SCHEME_USING_CASE_SELECTOR";

    @Override
    public void delete(Persistent target) throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            String sql = getStatement("DELETE");
            stmt = getConnection().prepareStatement(sql);
            // The DELETE statement takes two parameters, and both receive this object's id.
            stmt.setLong(1, id); // ID
            stmt.setLong(2, id); // ID
            deleteCount = stmt.executeUpdate();
            // Zero affected rows means no record had this id, which is reported as a failure
            // rather than ignored.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            super.close(stmt);
        }
    }

    @Override
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        // Runs outside the try, so a name conflict's IllegalArgumentException reaches the caller
        // unwrapped.
        checkNameConflict(target);
        try {
            ScriptedWorkflowCaseSelector myTarget = (ScriptedWorkflowCaseSelector) target;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Placeholder order for INSERT is ID, VERSION, NAME, DESCRIPTION, TYPE, SCRIPT, so six
            // parameters are bound in sequence.
            int col = 0;
            stmt.setLong(++col, id); // ID
            stmt.setLong(++col, ver); // VERSION
            if (myTarget.getName() != null) {
                stmt.setString(++col, myTarget.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getDescription() != null) {
                stmt.setString(++col, myTarget.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getEventType() != null) {
                // The enum constant's name is stored, and restore reads it back with valueOf, so
                // renaming a constant makes existing rows unreadable.
                stmt.setString(++col, myTarget.getEventType().name());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getScript() != null) {
                stmt.setString(++col, myTarget.getScript());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            super.close(stmt);
        }
    }

    @Override
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: oldVer 3 gives newVer 4, and the row is changed only if its stored version is
        // still 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        checkNameConflict(target);
        try {
            final ScriptedWorkflowCaseSelector myTarget = (ScriptedWorkflowCaseSelector) target;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            // Order is new VERSION, NAME, DESCRIPTION, TYPE, SCRIPT, then the id and old version
            // that pick the row.
            stmt.setLong(++col, newVer); // VERSION (new version)
            if (myTarget.getName() != null) {
                stmt.setString(++col, myTarget.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getDescription() != null) {
                stmt.setString(++col, myTarget.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getEventType() != null) {
                stmt.setString(++col, myTarget.getEventType().name());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (myTarget.getScript() != null) {
                stmt.setString(++col, myTarget.getScript());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            stmt.setLong(++col, id); // ID (old Id)
            stmt.setLong(++col, oldVer); // VERSION (old version)
            updateCount = stmt.executeUpdate();
            // No updated row means the stored version moved on or the row is gone; this unchecked
            // exception is not caught by the SQLException handler.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The object's version advances only after a successful update, so a failed one leaves
            // it unchanged.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            super.close(stmt);
        }
    }

    /**
     * Restore a persistent object from the given name.
     * 
     * @param name the name to restore from.
     * @return Persistent the restored object.
     * @throws PersistenceException 
     */
    public Persistent restoreForName(String name)
        throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name skips the query and returns null.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_NAME));
                
                stmt.setString(1, name);
                
                rs = stmt.executeQuery();
                // restore reads only the first row, so if several rows share the name the rest are
                // ignored.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex =
                    new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                super.close(rs, stmt);
            }
        }
        
        return result;
    }

    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        ScriptedWorkflowCaseSelector result = null;
        try {
            // An empty result set yields null.
            if (rs.next()) {
                Long id = rs.getLong("ID"); // ID
                long ver = rs.getLong("VERSION"); // VERSION
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String type = rs.getString("TYPE");
                String script = rs.getString("SCRIPT");
                
                ClassMetaData md = ClassMetaData.get(ScriptedWorkflowCaseSelector.class);
                FieldMetaData fmd = null;
                result = new ScriptedWorkflowCaseSelector(false);
                result.setId(id);
                result.setVer(ver);
                // Fields are set by field name through metadata, so these names must match the
                // selector's field names.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                fmd = md.getFieldMetaData("eventType");
                // A null or unknown TYPE makes valueOf throw, and the catch below wraps that in
                // PersistenceException.
                fmd.injectValue(result, NotificationEventEnum.valueOf(type));
                fmd = md.getFieldMetaData("script");
                fmd.injectValue(result, script);
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    
    public String[] getNotificationSchemeNamesForCaseSelector(Long id)
            throws PersistenceException {
        
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_NOTI_SCHEME_USING_CASE_SELECTOR));
            
            // A null id fails on unboxing here, and the catch below wraps it.
            stmt.setLong(1, id);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String notificationName = rs.getString("SCHEME_NAME");
                
                resultList.add(notificationName);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring names from", e);
        }
        finally {
            super.close(rs, stmt);
        }
        
        // No matching rows gives an empty array, never null.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }    
    
    /**
     * Looks to see if the given target's name is already used by another
     * different instance of the object in the database.
     * @param target 
     * @throws PersistenceException if the lookup fails.
     * @throws IllegalArgumentException if there is a name conflict.
     */
    private void checkNameConflict(Persistent target)
    throws PersistenceException {
        ScriptedWorkflowCaseSelector myTarget = (ScriptedWorkflowCaseSelector) target;
        String name = myTarget.getName();
        // Returns null when no selector has the name, and null is not a conflict.
        ScriptedWorkflowCaseSelector conflict =
            ScriptedWorkflowCaseSelectorFactory.getInstance().
            restoreForName(name);
        
        // equals compares class and identity wrapper, so re-saving the same selector under its own
        // name passes.
        if (conflict != null && !conflict.equals(myTarget)) {
            log.error("There is already an event selector with the name '" +
                name + "'");
            throw new IllegalArgumentException("There is already an event " +
                "selector with the name '" + name + "'");
        }
    } }
