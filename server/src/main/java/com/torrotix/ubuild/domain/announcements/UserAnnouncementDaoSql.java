/*
 * Maps UserAnnouncement objects to SQL rows through named statements. The seen flag is stored as
 * an integer, and the announcement and user are stored by their ids. restore(ResultSet) rebuilds
 * those references by loading each id through its factory. restoreAllForUser runs a per-user query
 * and calls restore until it returns null. update and delete treat a zero row count as a
 * concurrent modification.
 */
package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserAnnouncementDaoSql extends DaoSql {
    
    /**
     * This is the key of the query that takes a user id as its only parameter.
     */
    static final String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";

    @Override
    public void insert(Persistent target)
            throws PersistenceException {
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            int col = 0;
            stmt.setLong(++col, userAnnouncement.getId().longValue());
            stmt.setLong(++col, userAnnouncement.getVer());
            // The boolean is bound as an int, with 1 for seen and 0 for unseen.
            int seen = 0;
            if (userAnnouncement.isSeen()) {
                seen = 1;
            }
            // The binding order is id, version, announcement id, seen, user id. Both the
            // announcement and the user must be set, because their ids are read here without a
            // null check.
            stmt.setLong(++col, userAnnouncement.getAnnouncement().getId());
            stmt.setInt(++col, seen);
            stmt.setLong(++col, userAnnouncement.getUser().getId());
                        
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
    public void update(Persistent target)
            throws PersistenceException {
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        long oldVer = target.getVer();
        // Versioning works as in the other update methods: the new version goes first, then the
        // three fields, then the id and old version. For example, version 5 binds 6 first and 5
        // last.
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            stmt.setLong(++col, newVer);
            int seen = 0;
            if (userAnnouncement.isSeen()) {
                seen = 1;
            }
            stmt.setLong(++col, userAnnouncement.getAnnouncement().getId());
            stmt.setInt(++col, seen);
            stmt.setLong(++col, userAnnouncement.getUser().getId());
            
            stmt.setLong(++col, userAnnouncement.getId());
            stmt.setLong(++col, oldVer);

            int updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The version is bumped in memory only after exactly the expected row was written.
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
    public Persistent restore(Long id) 
            throws PersistenceException {
        return super.restore(id);
    }
    
    /**
     * Restores the next user announcement in the provided result set.
     * 
     * @param rs
     *            the result set
     * @return The next user announcement in the result set
     * @throws PersistenceException
     */
    @Override
    public Persistent restore(ResultSet rs) 
            throws PersistenceException {
        UserAnnouncement userAnnouncement = null;
        try {
            // Returns null once the rows are used up, which ends the loop in restoreAllForUser.
            if (!rs.next()) {
                return userAnnouncement;
            }
            else {
                Long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                // The announcement and user are loaded by id through their factories rather than
                // read from this row. AnnouncementFactory resolves the id through the current
                // UnitOfWork.
                Announcement announcement = AnnouncementFactory.getInstance().restore(rs.getLong("ANNOUNCEMENT_ID"));
                // Any positive value counts as seen, which matches the 1 written by insert and
                // update. Zero or a negative value means unseen.
                boolean seen = rs.getInt("SEEN") > 0;
                UBuildUser user = UBuildUserFactory.getInstance().restore(rs.getLong("USER_ID"));

                userAnnouncement = new UserAnnouncement();
                userAnnouncement.setId(id);
                userAnnouncement.setVer(version);
                userAnnouncement.setAnnouncement(announcement);
                userAnnouncement.setSeen(seen);
                userAnnouncement.setUser(user);
                
                // The setters above marked the object dirty, so both flags are reset to mark it as
                // a loaded, unchanged row.
                userAnnouncement.setNew(false);
                userAnnouncement.setDirty(false);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
        return userAnnouncement;
    }
    
    @Override
    public void delete(Persistent target)
            throws PersistenceException {
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            int col = 0;
            stmt.setLong(++col, userAnnouncement.getId());

            // A zero count means no row with this id existed to delete, and that is reported as a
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
    public Persistent[] restoreAll()
            throws PersistenceException {
        return super.restoreAll();
    }
    
    public Persistent[] restoreAllForUser(UBuildUser user)
            throws PersistenceException {
        
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_USER));
            // The user must be non-null with a stored id, because the id is bound directly as the
            // query's only parameter.
            stmt.setLong(1, user.getId());
            rs = stmt.executeQuery();
            Persistent target;
            // restore(rs) consumes one row per call, so the loop collects every matching row in
            // query order.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException(
                    "Error restoring objects from database", e);
        }
        finally {
            // Both the result set and the statement are closed whether or not the loop failed.
            close(rs, stmt);
        }
        // The list is copied into a Persistent array. A query with no rows gives an empty array,
        // not null.
        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
}
