/*
 * Stores, updates, restores and deletes Schedule objects in SQL, each call fetching a named
 * statement through getStatement and a connection from getConnection. A schedule occupies one main
 * row holding id, version, class name, an XML copy of the object, name, description and an
 * inactive flag, plus one link row per schedulable handle keyed by schedule id, target class name
 * and target id. insert and update write the main row first, then push only the handles the
 * PersistentHashSet recorded as inserted or deleted, and fixate the set afterwards. update also
 * raises the version under an optimistic check, and restore rebuilds the object from the XML
 * before overwriting its column-backed fields.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * <p> SQL based data access object for Schedule. </p>
 */
public class ScheduleDaoSql extends DaoSql<Schedule> {
    /*==========================================================================*
     * NAMED QUERIES
     *==========================================================================*/
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    static final String RESTORE_FOR_SCHEDULABLE = "RESTORE_FOR_SCHEDULABLE";
    
    /**
     * INSERT_SCHEDULABLE and DELETE_SCHEDULABLE take the schedule id, target class name and target
     * id, in that order; RESTORE_SCHEDULABLE_SET and DELETE_SCHEDULABLE_SET take only the schedule
     * id.
     */
    static final String INSERT_SCHEDULABLE = "INSERT_SCHEDULABLE";

    static final String RESTORE_SCHEDULABLE_SET = "RESTORE_SCHEDULABLE_SET";

    static final String DELETE_SCHEDULABLE = "DELETE_SCHEDULABLE";
    
    static final String DELETE_SCHEDULABLE_SET = "DELETE_SCHEDULABLE_SET";
    
    /**
     * Inserts the main row with the version the object already carries, then writes the link rows;
     * any failure, including one from the link rows, surfaces as a PersistenceException.
     */
    @Override
    public void insert(Schedule target) throws PersistenceException {
        PreparedStatement stmt = null;     
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
        
            // Parameters are bound by a pre-incremented counter, so the order of the set calls
            // must match the parameter order of the INSERT statement.
            int col = 0;
            long id = target.getId();
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, target.getVer());    
            // The runtime class name is stored so that restore can pick the marshaller for a
            // subclass.
            stmt.setString(++col, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            // The column holds the inverse of isActive, so an active schedule is written as false.
            stmt.setBoolean(++col, !target.isActive());

            stmt.executeUpdate();
            // A null set means no handle set was loaded or assigned, so the link rows are left
            // untouched.
            PersistentHashSet<Handle> schedulableHandleSet = 
                    (PersistentHashSet<Handle>) target.schedulableHandleSet;
            
            if (schedulableHandleSet != null) {
                storeSchedulableHandleSet(id, schedulableHandleSet);
                // The set is fixated only after its pending inserts and deletes have been written;
                // if writing throws, fixate is skipped.
                schedulableHandleSet.fixate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Writes the main row only if its stored version still equals the one the object holds. For
     * example, an object at version 3 is written as version 4 with the WHERE clause matching
     * version 3.
     */
    @Override
    public void update(Schedule target) throws PersistenceException {
        long oldVer = target.getVer();
        long newVer = oldVer + 1L;

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            int col = 0;
            long id = target.getId();
            
            // The new version is bound first and the id and old version last, matching an UPDATE
            // whose WHERE clause checks both.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            // Uses the same inversion as insert, bound as an int: active gives 0 and inactive
            // gives 1.
            stmt.setInt(++col, target.isActive() ? 0 : 1);
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            
            // No matched row means the row is gone or its version has moved past oldVer; the
            // exception thrown here is caught below and wrapped in a PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The object takes the new version only once a row has matched.
            target.setVer(newVer);
            
            PersistentHashSet<Handle> schedulableHandleSet = 
                    (PersistentHashSet<Handle>) target.schedulableHandleSet;
            
            if (schedulableHandleSet != null) {
                storeSchedulableHandleSet(id, schedulableHandleSet);
                schedulableHandleSet.fixate();           
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Reads only the first row of the result set and returns null when it is empty; the caller
     * owns the result set and closes it.
     */
    @Override
    public Schedule restore(ResultSet rs) throws PersistenceException {
        Schedule result = null;
        
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID"); //$NON-NLS-1$
                long ver = rs.getLong("VERSION"); //$NON-NLS-1$
                String className = rs.getString("CLASS"); //$NON-NLS-1$
                String name = rs.getString("NAME"); //$NON-NLS-1$
                String description = rs.getString("DESCRIPTION");
                // INACTIVE 0 maps to active, and any other value maps to inactive.
                boolean isActive = (rs.getInt("INACTIVE") == 0);
                
                Reader reader = rs.getCharacterStream("DATA"); //$NON-NLS-1$
           
                ClassMetaData md = ClassMetaData.get(Schedule.class);
                FieldMetaData fmd = null;
                
                // The stored class name selects the marshaller, which rebuilds the object from the
                // DATA XML.
                result = (Schedule) getMarshaller(className).loadFrom(reader);
                
                result.setId(id);
                result.setVer(ver);
                
                // Column values are injected after unmarshalling, so the name, description and
                // active state from the columns override whatever the XML held, as do the id and
                // version set just above.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("isActive");
                fmd.injectValue(result, isActive);
            }
        }
        catch (Exception sqle) {
            throw new PersistenceException("Error restoring object", sqle); //$NON-NLS-1$
        }
        
        return result;
    }

    /**
     * Returns null without querying when name is null; otherwise it returns the schedule from the
     * first matching row, or null.
     */
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            // TODO: Why do we wrap here?  Why not throw up the stack?
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e); //$NON-NLS-1$
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    /**
     * Finds the schedule linked to the given handle by the handle's target class name and id; a
     * null handle fails inside the try and is reported as an unknown error.
     */
    public Schedule restoreForSchedulable(Handle handle) throws PersistenceException {
        Schedule result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_SCHEDULABLE));
            stmt.setString(1, handle.getTargetClass().getName());
            stmt.setLong(2, handle.getId());
            rs = stmt.executeQuery();
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {}
            }
            
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {}
            }
        }
        
        return result;
    }
    
    /**
     * Deletes the main row and then every link row of the schedule; a PersistenceException from
     * the link delete is caught below and wrapped once more.
     */
    @Override
    public void delete(Schedule target) throws PersistenceException {
        PreparedStatement stmt = null;
    
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
            deleteSchedulableHandleSet(target);
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing Schedule object in database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Applies only the changes the set recorded: each inserted handle becomes one link row and
     * each deleted handle removes one. For example, a set that gained A and lost B issues one
     * insert and one delete. Empty arrays still prepare both statements but run no update.
     */
    private void storeSchedulableHandleSet(long scheduleId, PersistentHashSet<Handle> propMap) throws PersistenceException {
        Object[] newEntries = propMap.getInsertedArray();
        Object[] deletedEntries = propMap.getDeletedArray();
        PreparedStatement stmt = null;
        Handle handle = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_SCHEDULABLE));

            for (int i = 0; i < newEntries.length; i++) {
                handle = (Handle) newEntries[i];

                int col = 0;
                stmt.setLong(++col, scheduleId);
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());

                stmt.executeUpdate();
            }

            // The insert statement is closed here because the variable is reused for the delete
            // statement, and the finally block closes only the last statement.
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_SCHEDULABLE));

            for (int i = 0; i < deletedEntries.length; i++) {
                handle = (Handle) deletedEntries[i];

                int col = 0;
                stmt.setLong(++col, scheduleId);
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());

                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Builds a PersistentHashSet from the schedule's link rows; returns null for a null handle and
     * an empty set when no rows match.
     */
    public PersistentHashSet<Handle> restoreSchedulableHandleSet(Handle scheduleHandle)
            throws PersistenceException {
        PersistentHashSet<Handle> result = null;

        if (scheduleHandle != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_SCHEDULABLE_SET));
                stmt.setLong(1, scheduleHandle.getId());

                Set<Handle> schedulableHandleSet =
                        new HashSet<Handle>();
                String className = null;
                long id = 0;

                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Columns are read by position: column 2 is the target class name and column 3
                    // the target id. A class name that cannot be loaded makes Class.forName throw,
                    // which fails the whole restore.
                    className = rs.getString(2);
                    id = rs.getLong(3);

                    Class clazz = Class.forName(className);
                    schedulableHandleSet.add(new Handle(clazz, Long.valueOf(id)));
                }

                result = new PersistentHashSet<Handle>(schedulableHandleSet);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e); //$NON-NLS-1$
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Removes all link rows for the schedule id; a null target does nothing.
     */
    private void deleteSchedulableHandleSet(Schedule target) throws PersistenceException {
        if (target != null) {
            PreparedStatement stmt = null;

            try {
                stmt = getConnection().prepareStatement(getStatement(DELETE_SCHEDULABLE_SET));
                stmt.setLong(1, target.getId());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error deleting object", e); //$NON-NLS-1$
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Closes the result set before its statement and swallows errors from either, so cleanup does
     * not replace an exception already in flight.
     */
    @Override
    protected void close(ResultSet rs, PreparedStatement stmt) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
            }
        }
    }
}
