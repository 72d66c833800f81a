package com.torrotix.ubuild.domain.db;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

/**
 * SQL persistence implementation for DatabaseHistory
 */
public class DatabaseHistoryDaoSql extends DaoSql {
    
    /**
     * Creates a new DatabaseHistoryDaoSql object
     */
    public DatabaseHistoryDaoSql() {
        super();
    }
    
    
    /**
     * Saves the specified DatabaseHistory object.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        DatabaseHistory myTarget = (DatabaseHistory) target;
        
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Bind order must match the INSERT statement: id, version, description, username,
            // date.
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, myTarget.getDescription());
            stmt.setString(++col, myTarget.getUsername());
            // The date is stored as a Timestamp with the same millisecond value.
            stmt.setTimestamp(++col, new Timestamp(myTarget.getDate().getTime()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * This implementation prevents a DatabaseHistory from being updated
     * once created.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        // History records are written once. Update and delete both refuse with an exception.
        throw new PersistenceException("DatabaseHistory can not be updated");
    }
    
    
    /**
     * This implementation prevents a DatabaseHistory from being deleted
     * once created.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target) throws PersistenceException {
        throw new PersistenceException("DatabaseHistory can not be deleted");
    }
    
    
    /**
     * Reads a DatabaseHistory object from the next row of the specified resultset.
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        DatabaseHistory result = null;
        
        try {
            // Reads at most one row and returns null when none is left.
            if (rs.next()) {
                // Restore the individual field values
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String description = rs.getString("DESCRIPTION");
                String username = rs.getString("USERNAME");
                Date date = new Date(rs.getTimestamp("HISTORY_DATE").getTime());
                
                result = new DatabaseHistory();
                result.setId(id);
                result.setVer(ver);

                // Bypass the set() methods to prevent them from setting dirty
                ClassMetaData cmd = ClassMetaData.get(DatabaseHistory.class);
                // Field names are looked up as strings. Renaming a field in DatabaseHistory would
                // make this lookup fail, and the failure is reported as a PersistenceException.
                FieldMetaData fmd = null;
                
                // Set the description
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // Set the username
                fmd = cmd.getFieldMetaData("username");
                fmd.injectValue(result, username);
                
                // Set the date
                fmd = cmd.getFieldMetaData("date");
                fmd.injectValue(result, date);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
}
