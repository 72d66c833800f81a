package com.torrotix.ubuild.domain.db;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * SQL persistence implementation for DatabaseVersion
 */
public class DatabaseVersionDaoSql extends DaoSql {
    
    /**
     * Creates a new DatabaseVersionDaoSql object
     */
    public DatabaseVersionDaoSql() {
        super();
    }

    
    /**
     * This version of insert() prevents a DatabaseVersion object from ever being
     * inserted.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // The version record is read-only through this DAO. Insert, update and delete all throw.
        throw new PersistenceException("DatabaseVersion can not be inserted");
    }

    
    /**
     * This version of update() prevents a DatabaseVersion object from ever being
     * updated.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        throw new PersistenceException("DatabaseVersion can not be updated");
    }

    
    /**
     * This version of delete() prevents a DatabaseVersion object from ever being
     * deleted.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target) throws PersistenceException {
        throw new PersistenceException("DatabaseVersion can not be deleted");
    }

    
    /**
     * This version of restore() ignores the specified ID and restores the
     * database version record.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public Persistent restore(Long id) throws PersistenceException {
        // There is a single version record, so the id is not used.
        return restore();
    }
    
    
    /**
     * Runs the RESTORE query and reads the database version from its result.
     */
    public Persistent restore() throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // Opens and closes its own statement and result set. Any failure is wrapped in
            // PersistenceException.
            stmt = getConnection().prepareStatement(getStatement("RESTORE"));
            rs = stmt.executeQuery();
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    
    /**
     * Reads a DatabaseVersion object from the next row of the specified resultset.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        DatabaseVersion result = null;
        
        try {
            // Restore the individual field values
            if (rs.next()) {
                
                // Get the single field
                String version = rs.getString("VER");
                
                // Only the first row is read. The result stays null when the query returns no
                // rows.
                result = new DatabaseVersion(version);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
}
