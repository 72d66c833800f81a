/*
 * Maps Status objects to SQL rows through named statements supplied by the DaoSql base. Columns
 * follow a fixed order: id, version, locked flag, name, color, description and sequence. insert
 * and update first check that no other status holds the same name. update uses the version number
 * for optimistic locking and bumps it only after a row is matched. restore reads one row back into
 * a Status without its setters, and the lookups by name and by sequence delegate to the base
 * class's single-row query.
 */
package com.torrotix.ubuild.domain.status;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class StatusDaoSql extends DaoSql<Status> {

    private static final Logger log = 
        Logger.getLogger(StatusDaoSql.class.getName());

    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_FOR_SEQUENCE = "RESTORE_FOR_SEQUENCE";

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    public void insert(Status status) throws PersistenceException {
        long id = status.getId();
        long ver = status.getVer();

        PreparedStatement stmt = null;
        try {
            // The name check runs before any statement is prepared, so a duplicate name aborts the
            // insert before the table is touched; the IllegalArgumentException surfaces wrapped in
            // a PersistenceException.
            checkNameConflict(status);
            
            // Parameters are bound with a pre-incremented counter starting at 1, so their order
            // must match the columns of the INSERT statement, with id first and seq last.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            // The locked flag is stored as 1 or 0, and restore treats any non-zero value as
            // locked.
            stmt.setInt(++col, status.isLocked() ? 1 : 0);
            stmt.setString(++col, status.getName());
            stmt.setString(++col, status.getColor());
            stmt.setString(++col, status.getDescription());
            stmt.setInt(++col, status.getSeq());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing status in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    public void update(Status status) throws PersistenceException {
        long id = status.getId();
        long oldVer = status.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // Optimistic locking: the row is written with oldVer + 1 but matched on oldVer, so a
        // status at version 4 is saved as 5 only if the stored row is still at 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            checkNameConflict(status);
            int col = 0;

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            stmt.setLong(++col, newVer);
            stmt.setInt(++col, status.isLocked() ? 1 : 0);
            stmt.setString(++col, status.getName());
            stmt.setString(++col, status.getColor());
            stmt.setString(++col, status.getDescription());
            stmt.setInt(++col, status.getSeq());
            // id and oldVer are bound last because they fill the WHERE clause, which follows the
            // SET values.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Zero updated rows means the stored version no longer equals oldVer or the row no
            // longer exists; the exception is wrapped like any other failure.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version advances only after a row was matched, so a failed update
            // leaves the object at its old version.
            status.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating status in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(ResultSet rs)
     */
    public Status restore(ResultSet rs) throws PersistenceException {
        Status result = null;
        try {
            // Only the next row is read; an exhausted or empty result set returns null.
            if (rs.next()) {
                int col = 0;
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);
                boolean locked = rs.getInt(++col) != 0;
                String name = rs.getString(++col);
                String color = rs.getString(++col);
                String description = rs.getString(++col);
                int seq = rs.getInt(++col);
                
                // create new instance of Status from database resultset row
                result = new Status(false);
                
                result.setId(id);
                result.setVer(ver);
                // Fields are assigned directly rather than through the setters, which call
                // setDirty whenever a value changes.
                result.name = name;
                result.description = description;
                result.color = color;
                result.locked = locked;
                result.seq = seq;
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring status from database", e);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    public void delete(Status status) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            // The row is deleted by id alone; the version is not checked.
            stmt.setLong(1, status.getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing status from database", e);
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
    
    /**
     * Restores the status with the given name, ignoring surrounding whitespace.
     */
    public Status restoreForName(String name) throws PersistenceException {
        // A blank name fails validation before any query runs, and the trimmed name is the query
        // parameter, so " Success " is looked up as "Success".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        return restoreSingleForSQLQuery(getStatement(RESTORE_FOR_NAME), 
            name.trim());
    }


    /**
     * Restores the status with the given sequence.
     */
    public Status restoreForSequence(Integer index) throws PersistenceException {
        return restoreSingleForSQLQuery(getStatement(RESTORE_FOR_SEQUENCE), 
            index);
    }


    private void checkNameConflict(Status status) throws Exception {
        String name = status.getName();

        // The lookup goes through restoreForName, so a blank name also fails validation here and
        // aborts the insert or update.
        Status conflict = restoreForName(name);
        // A row found under this name is allowed only if it equals the status being saved; any
        // other match aborts the save.
        if (conflict != null && !conflict.equals(status)) {
            throw new IllegalArgumentException("A status template already exists with name '" 
                + name + "'");
        }
    }

}
