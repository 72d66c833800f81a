/*
 * Maps Announcement objects to SQL rows using named statements looked up through getStatement.
 * insert and update bind parameters in a fixed order that must match those statements'
 * placeholders. update and delete treat a zero row count as a ConcurrentModificationException, and
 * update also advances the version. restore(ResultSet) reads one row per call and returns null
 * once the rows run out, so callers can loop on it.
 */
package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class AnnouncementDaoSql extends DaoSql<Announcement> {
    
    /**
     * This is the statement key that delete runs first, bound with the announcement's id, before
     * the main DELETE statement.
     */
    static final String DELETE_CHILDREN = "DELETE_CHILDREN";
    
    @Override
    public void insert(Announcement target)
            throws PersistenceException {
        Announcement announcement = target;
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // col is pre-incremented, so the first parameter index is 1. The order is id, version,
            // message, priority id.
            int col = 0;
            stmt.setLong(++col, announcement.getId());
            stmt.setLong(++col, announcement.getVer());
            stmt.setString(++col, announcement.getMessage());
            // Priority is stored by its numeric id, and restore turns it back into a Priority
            // through Priority.getForId.
            stmt.setInt(++col, announcement.getPriority().getId());
                        
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(Announcement target)
            throws PersistenceException {
        Announcement announcement = target;
        // The statement is bound with the new version first and with the id and old version last.
        // For example, an object loaded at version 3 binds 4 as the new version and 3 as the old
        // one.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, announcement.getMessage());
            stmt.setInt(++col, announcement.getPriority().getId());
            
            stmt.setLong(++col, announcement.getId());
            stmt.setLong(++col, oldVer);

            int updateCount = stmt.executeUpdate();
            // No row was affected, so the exception is thrown before setVer runs and the in-memory
            // version stays at oldVer.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The version is advanced in memory only after the database write succeeds, which
            // keeps the object and the row in step.
            target.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public Announcement restore(Long id) 
            throws PersistenceException {
        return super.restore(id);
    }
    
    /**
     * Restores the next announcement in the provided result set.
     * 
     * @param rs
     *            the result set
     * @return The next announcement in the result set
     * @throws PersistenceException
     */
    @Override
    public Announcement restore(ResultSet rs) 
            throws PersistenceException {
        Announcement announcement = null;
        try {
            // Each call advances the cursor by one row. At the end of the results null is
            // returned, which ends a caller's loop.
            if (!rs.next()) {
                return announcement;
            }
            else {
                Long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String message = rs.getString("MESSAGE");
                Priority priority = Priority.getForId(rs.getInt("PRIORITY"));
                Date createdTime = rs.getTimestamp("CREATED_TIME");

                // The setters below mark the object dirty as they fill it. setNew(false) and
                // setDirty(false) then mark it as a loaded, unchanged row.
                announcement = new Announcement();
                announcement.setId(id);
                announcement.setVer(version);
                announcement.setMessage(message);
                announcement.setPriority(priority);
                announcement.setCreatedTime(createdTime);
                
                announcement.setNew(false);
                announcement.setDirty(false);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
        return announcement;
    }
    
    @Override
    public void delete(Announcement target)
            throws PersistenceException {
        Announcement announcement = target;
        PreparedStatement stmt = null;
        try {
            // delete children
            stmt = getConnection().prepareStatement(getStatement(DELETE_CHILDREN));
            int col = 0;
            stmt.setLong(++col, announcement.getId());
            stmt.executeUpdate();
            // The first statement is closed here because stmt is reused next. The finally block
            // closes only the statement held last.
            close(stmt);
            // delete object
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            col = 0;
            stmt.setLong(++col, announcement.getId());

            // A zero count means no row with this id was deleted, and that is reported as a
            // concurrent modification.
            int updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error deleting object from database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public Announcement[] restoreAll()
            throws PersistenceException {
        // The superclass returns its own array type, and cloneArrayAs converts it to
        // Announcement[].
        return cloneArrayAs(super.restoreAll(),
                Announcement[].class);
    }
}
