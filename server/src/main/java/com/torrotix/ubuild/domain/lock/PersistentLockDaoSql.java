package com.torrotix.ubuild.domain.lock;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PersistentLockDaoSql extends DaoSql<PersistentLock> {

    /*==================================================
     * STATIC FIELDS
     *==================================================*/
    
    /** log4j logging */
    private static final Logger log =
        Logger.getLogger(PersistentLockDaoSql.class.getName());
    

    /*==================================================
     * Named SQL Statements
     *==================================================*/
    
    static final String INSERT_RESOURCE_LOCK =       "INSERT_RESOURCE_LOCK";
    static final String DELETE_RESOURCE_LOCKS =      "DELETE_RESOURCE_LOCKS";
    static final String UPDATE_RESOURCE_LAST_USED =  "UPDATE_RESOURCE_LAST_USED";
    

    /*==================================================
     * PUBLIC METHODS
     *==================================================*/
    
    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(java.lang.Object)
     */
    @Override
    public void insert(PersistentLock target) throws PersistenceException {
        // The VERSION column is always written as 0, whatever version the target holds;
        // readPersistentLock and readPersistentLocks also set version 0, so lock rows are never
        // version-checked.
        long id = target.getId();
        
        PreparedStatement stmt = null;
        try {
            PersistentLock myTarget = target;
            int col = 0;
            
            // Parameter order must match the named "INSERT" statement: ID, VERSION, HOLDER_CLASS,
            // HOLDER_ID.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);                                                 // ID
            stmt.setLong(++col, 0);                                                  // VERSION
            // The holder is stored as class name plus id, so it can be rebuilt later with
            // DaoSqlHelper.readHandle.
            stmt.setString(++col, myTarget.getAcquirerHandle().getTargetClass().getName());  // HOLDER_CLASS
            stmt.setLong(++col, myTarget.getAcquirerHandle().getId());               // HOLDER_ID
            stmt.executeUpdate();
            
            // The lock row is written before its resource rows, so every resource row refers to an
            // existing lock ID.
            insertResourceLocks(myTarget);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Inserts the resource rows of the given PersistentLock into the database and updates
     * the last used date of each locked resource.
     * @param lock The PersistentLock whose resources are stored.
     * @throws PersistenceException Thrown if there is a problem inserting the lock's parts into the database.
     */
    private void insertResourceLocks(PersistentLock lock)
    throws PersistenceException{
        // Writes one resource row per locked resource and stamps each resource's last-used date.
        // With an empty resource list, no rows are written and no dates change.
        long id = lock.getId();
        
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        try {

            // loop through all of our resources to add them to the database
            stmt = getConnection().prepareStatement(getStatement(INSERT_RESOURCE_LOCK));
            // loop through all of our resources to update their last used date
            stmt2 = getConnection().prepareStatement(getStatement(UPDATE_RESOURCE_LAST_USED));
            // One timestamp is shared by every resource in this lock, so all of them get the same
            // last-used value.
            Date lastUsed = new Date();
            for (LockableResource resource : lock.getResourceList()) {
                int col = 0;
                stmt.setLong(++col, id);                                             // LOCK_ID
                stmt.setLong(++col, resource.getId());                               // LOCK_RES_ID
                // The exclusive flag is stored as 1 or 0; the readers treat any nonzero value as
                // exclusive.
                stmt.setInt(++col, (lock.isExclusive(resource) ? 1 : 0));            // IS_EXCLUSIVE
                
                stmt.executeUpdate();
                
                // set the last used date
                DaoSqlHelper.setTimestamp(stmt2, 1, lastUsed);
                // Parameter 1 is the timestamp and parameter 2 the resource ID, matching the named
                // UPDATE_RESOURCE_LAST_USED statement.
                stmt2.setLong(2, resource.getId());
                stmt2.executeUpdate();
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Lock in database", e);
        }
        finally {
            close(stmt);
            close(stmt2);
        }

       
    }
    
    /**
     * Deletes all the LockableResources that are currently in the database for the given Lock.
     * @param lock The Lock for which to delete all the LockableResources that are currently 
     * in the database.
     * @throws PersistenceException Thrown if there is a problem deleting the LockableResources from the 
     * database.
     */
    private void deleteResourceLocks(PersistentLock lock)
    throws PersistenceException{
        // Removes every resource row keyed by this lock's ID; the lock row itself is left in
        // place.
        long id = lock.getId();
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_RESOURCE_LOCKS));
            stmt.setLong(1, id);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(java.lang.Object)
     */
    @Override
    public void update(PersistentLock target) throws PersistenceException {
        
        PreparedStatement stmt = null;
        try {
            PersistentLock myTarget = target;
            
            /*
             * All the information needed is stored at the lowest level of this object
             * (in the data associated with LockableResource).
             * So... nothing to update, so just make sure things are set correctly at
             * a lower level in the db.
             */
            
            deleteResourceLocks(myTarget);
            // The lock row has nothing to update, so the resource rows are replaced wholesale: all
            // old rows are deleted, then the current list is written. Reversing the order would
            // delete the rows just inserted.
            insertResourceLocks(myTarget);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(java.lang.Object)
     */
    @Override
    public void delete(PersistentLock target) throws PersistenceException{
        long id = target.getId();
        
        PreparedStatement stmt = null;
        try {
            PersistentLock myTarget = target;
            
            // Resource rows go first; deleting the lock row first would leave resource rows
            // pointing at a lock ID that no longer exists.
            deleteResourceLocks(myTarget);
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restoreAll()
     */
    @Override
    public PersistentLock[] restoreAll()
    throws PersistenceException {
        PersistentLock[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();

            // All rows of the result set are consumed here, so the rows must arrive grouped by
            // lock ID.
            result = readPersistentLocks(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Locks from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    

    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public PersistentLock restore(ResultSet rs)
    throws PersistenceException {
        PersistentLock result = null;
        try {
            // Returns null when the result set has no rows.
            result = readPersistentLock(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring LockableResource from database", e);
        }
        return result;
    }

    /*==================================================
     * PRIVATE METHODS
     *==================================================*/
    
    /**
     * Reads all Locks from the given result set. Consecutive rows with the same ID
     * belong to the same Lock; each row adds one LockableResource to it.
     * @param rs The ResultSet containing the lock rows; it is advanced by this method.
     * @return Returns the PersistentLocks read from the result set. They will NOT have
     * been added to the persistence layer.
     * @throws Exception Thrown if there is a problem reading the holder or a
     * LockableResource for a PersistentLock.
     */
    private PersistentLock[] readPersistentLocks(ResultSet rs)
    throws Exception{
        
            // get list of Locks
        List<PersistentLock> lockList = new ArrayList<PersistentLock>();
            // The lock for data in the current row of the ResultSet
        PersistentLock current = null;
        // A new lock starts whenever the ID differs from the previous row's ID. If rows of one
        // lock are not adjacent, that lock is split into several objects. Example: IDs 5, 5, 7, 5
        // give three locks, with 2, 1 and 1 resources.
        while (rs.next()) {
            Long id = rs.getLong("ID");
            if ((current == null) || (!current.getId().equals(id))) {
                Handle acquirerHandle = DaoSqlHelper.readHandle(rs, "HOLDER_CLASS", "HOLDER_ID");
                // The holder columns are read only from the first row of each lock; later rows
                // with the same ID only add resources.
                current = new PersistentLock(acquirerHandle, false);
                current.setId(id);
                current.setVer(0);
                lockList.add(current);
            }

                // add the LockableResource
            Handle lockResHandle = DaoSqlHelper.readHandle(rs, LockableResource.class, "LOCK_RES_ID");
            // Each resource is loaded through its handle, one lookup per row.
            LockableResource lockRes = (LockableResource) lockResHandle.dereference();
            current.resourceList.add(lockRes);
            
                // determine if exclusive or not
            if (rs.getInt("IS_EXCLUSIVE") != 0) {
                current.exclusiveList.add(lockRes);
            }
        }
        // An empty result set gives an empty array, not null.
        return lockList.toArray(new PersistentLock[lockList.size()]);
    }
    
    /**
     * Reads a single Lock from the given result set. The holder is taken from the
     * first row; every row adds one LockableResource to the Lock.
     * @param rs The ResultSet containing the rows of the Lock; it is advanced by this method.
     * @return Returns the PersistentLock read, or null if the result set has no rows.
     * The PersistentLock will NOT have been added to the persistence layer.
     * @throws Exception Thrown if there is a problem reading the holder or a
     * LockableResource for the PersistentLock.
     */
    private PersistentLock readPersistentLock(ResultSet rs)
    throws Exception{
        PersistentLock result = null;
        while (rs.next()) {
            // ID and holder come from the first row only; every row is assumed to belong to this
            // same lock.
            if (result == null) {
                Long id = rs.getLong("ID");
                Handle acquirerHandle = DaoSqlHelper.readHandle(rs, "HOLDER_CLASS", "HOLDER_ID");
                result = new PersistentLock(acquirerHandle, false);
                result.setId(id);
                result.setVer(0);
            }

                // add the LockableResource
            Handle lockResHandle = DaoSqlHelper.readHandle(rs, LockableResource.class, "LOCK_RES_ID");
            LockableResource lockRes = (LockableResource) lockResHandle.dereference();
            result.resourceList.add(lockRes);
                // determine if exclusive or not
            if (rs.getInt("IS_EXCLUSIVE") != 0) {
                result.exclusiveList.add(lockRes);
            }
        }
        // Null when the result set had no rows.
        return result;
    }

}
