package com.torrotix.ubuild.domain.lock;

import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * LockHolderManager Class
 */
public class LockHolderManager {

    /** Logging facility */
    private static final Logger log = Logger.getLogger(LockHolderManager.class.getName());

    /**
     * Each row links one lock resource to one holder, stored as a class name and id that mirror a
     * Handle.
     */
    private static final String INSERT_LOCK_HOLDER =
        "INSERT INTO LOCK_HOLDER (LOCK_RES_ID, HOLDER_CLASS, HOLDER_ID) VALUES (?, ?, ?)";

    private static final String DELETE_LOCK_HOLDER =
        "DELETE FROM LOCK_HOLDER WHERE LOCK_RES_ID=? AND HOLDER_CLASS=? AND HOLDER_ID=? ";

    private static final String RESTORE_LOCK_HOLDERS_FOR_LOCK =
        "SELECT * FROM LOCK_HOLDER WHERE LOCK_RES_ID=?";

    /** Datasource for database connection */
    private DataSource dataSource = null;

    /**
     * Non-parameterized Constructor for LockHolderManager
     */
    public LockHolderManager() {
    }

    /**
     * Sets the data source.
     * @param ds DataSource to use for connection.
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Saves the lock holder handles to persistent storage.
     * @param lockResource  the lock resource containing the holders
     * @param holderSet  the set of holder handles
     * @throws PersistenceException
     */
    public void storeLockHolders(LockableResource lockResource, PersistentSet holderSet)
    throws PersistenceException {
        storeLockHoldersArray(lockResource.getId(), holderSet);
    }

    /**
     * Restores the Lock Holder Handles.
     * @param lockResource  the lockable resource containing the holders
     * @return  the persistent handle set
     */
    public PersistentHashSet restoreLockHolders(LockableResource lockResource)
    throws PersistenceException {
        // A resource that has never been stored has no rows, so no query is run.
        if (lockResource.isNew()) {
            return new PersistentHashSet<Handle>();

        }
        else {
            return restoreLockHoldersArray(lockResource.getId());
        }
    }

    /**
     * Saves the lock holder handles.
     * @param lockResId  id of lock resource containing the holders
     * @param holderSet  the persistent set of lock holder handles
     * @throws PersistenceException
     */
    @SuppressWarnings("boxing")
    private void storeLockHoldersArray(long lockResId, PersistentSet holderSet) throws PersistenceException {
        // Writes only the entries added or removed since the set was last fixated: inserts first,
        // then deletes.
        Object[] newEntries = holderSet.getInsertedArray();
        Object[] deletedEntries = holderSet.getDeletedArray();

        // create connection
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = this.dataSource.getConnection();
            // Auto-commit is off so the inserts and deletes commit together or roll back together.
            conn.setAutoCommit(false);

            // insert new entries
            stmt = conn.prepareStatement(INSERT_LOCK_HOLDER);
            for (int i = 0; i < newEntries.length; i++) {
                int col = 0;

                Handle holderHandle = (Handle) newEntries[i];

                stmt.setLong(++col, lockResId);
                stmt.setString(++col, holderHandle.getTargetClass().getName());
                stmt.setLong(++col, holderHandle.getId());

                stmt.executeUpdate();
            }
            // Closes only the statement. The connection stays open for the deletes and the commit.
            close(null, stmt, null);

            // delete
            stmt = conn.prepareStatement(DELETE_LOCK_HOLDER);
            for (int i = 0; i < deletedEntries.length; i++) {
                int col = 0;

                Handle holderHandle = (Handle)deletedEntries[i];

                stmt.setLong(++col, lockResId);
                stmt.setString(++col, holderHandle.getTargetClass().getName());
                stmt.setLong(++col, holderHandle.getId());

                stmt.executeUpdate();
            }
            close(null, stmt, null);

            conn.commit();

            // Runs only after the commit succeeds, so a failed store keeps the set's pending
            // changes and the next store writes them.
            holderSet.fixate();
        }
        catch (SQLException e) {
            // A rollback failure is logged at debug level, and the original SQLException is the
            // one thrown.
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (SQLException e2) {
                    log.debug(e2.getMessage(), e2);
                }
            }

            throw new PersistenceException(e);
        }
        finally {
            // On the error path this closes the statement that is still open. It always closes the
            // connection.
            close(conn, stmt, null);
        }
    }

    /**
     * Restores lock holder handles.
     * @param lockId  lock-resource id for the whose holders are to be restored
     * @return collection of lock holder handles
     */
    @SuppressWarnings("unchecked")
    private PersistentHashSet<Handle> restoreLockHoldersArray(long lockId) throws PersistenceException {
        // If no rows match, an empty set is returned.
        PersistentHashSet<Handle> resultSet = new PersistentHashSet<Handle>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = this.dataSource.getConnection();

            stmt = conn.prepareStatement(RESTORE_LOCK_HOLDERS_FOR_LOCK);
            stmt.setLong(1, lockId);

            rs = stmt.executeQuery();

            while (rs.next()) {
                String clazz = rs.getString("HOLDER_CLASS");
                // getLong returns 0 for a NULL column.
                Long id = rs.getLong("HOLDER_ID");

                Handle holderHandle = new Handle(clazz, id);
                resultSet.add(holderHandle);
            }

            // The same fixate call that follows a successful store, here applied to the rows just
            // loaded.
            resultSet.fixate();
        }
        catch (Exception e) {
            // Any failure, not only SQLException, is wrapped as a PersistenceException.
            throw new PersistenceException("Error restoring Lock Holders from database", e);
        }
        finally {
            close(conn, stmt, rs);
        }

        return resultSet;
    }

    /**
     * Closes all database resources.
     * @param conn
     * @param stmt
     * @param rs
     */
    protected void close(Connection conn, PreparedStatement stmt, ResultSet rs) {
        // Each resource is closed on its own and errors are swallowed, so one failure does not
        // stop the rest. Any argument may be null.
        if (rs != null) try {
            rs.close();
        }
        catch (Exception e) {}
        if (stmt != null) try {
            stmt.close();
        }
        catch (Exception e) {}
        if (conn != null) try {
            conn.close();
        }
        catch (Exception e) {}
    }
}
