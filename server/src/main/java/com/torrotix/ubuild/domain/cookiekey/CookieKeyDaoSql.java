package com.torrotix.ubuild.domain.cookiekey;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * DaoSql for CookieKey persistent object.
 *
 */
public class CookieKeyDaoSql extends DaoSql {

    /**
     * Inserts a CookieKey instance into the database
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target)
            throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            // Only one entry at most
            CookieKey existing = (CookieKey) restore();
            if (existing != null) {
                // This is caught by the catch below and wrapped again, so callers see it as the
                // cause of the outer PersistenceException.
                throw new PersistenceException("Only one CookieKey object can be stored, one already exists!");
            }
            
            CookieKey key = (CookieKey) target;
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            // Only the key string is bound. The INSERT statement gets no id or other column value
            // here.
            stmt.setString(1, key.getKeyString());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // stmt is still null here if restore or the cast threw first.
            close(stmt);
        }
    }

    /**
     * Throws an exception, since CookieKey updates are not supported.
     * 
     * @throws PersistenceException
     */
    @Override
    public void update(Persistent target)
            throws PersistenceException {
        throw new PersistenceException("CookieKeyDaoSql can not be updated");
    }
    
    /**
     * Throws an exception, since CookieKey's can't be deleted.
     * 
     * @throws PersistenceException
     */
    @Override
    public void delete(Persistent target)
            throws PersistenceException {
        throw new PersistenceException("CookieKeyDaoSql can not be deleted");
    }
    
    /**
     * Restores an object from the database
     *  This Dao doesn't support restoring by ID
     *  
     *  @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public Persistent restore(Long id)
            throws PersistenceException {
        // The id is ignored. Any id returns the one stored key, or null if there is none.
        return restore();
    }

    /**
     * Restores a <code>CookieKey</code> persistent object from the database.
     * 
     * @return <code>CookieKey</code> object restored from storage, if any. Null if nothing.
     * @throws PersistenceException
     */
    public Persistent restore()
            throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The RESTORE statement is run with no parameters bound.
            stmt = getConnection().prepareStatement(getStatement("RESTORE"));
            rs = stmt.executeQuery();
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Closes the result set and statement on both the success and the failure path.
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Restores a <code>CookieKey</code> from a <code>ResultSet</code>.
     * 
     * @param rs
     * @return <code>CookieKey</code> restored from input.
     * @throws PersistenceException
     */
    @Override
    public Persistent restore(ResultSet rs)
            throws PersistenceException {
        CookieKey result = null;
            
        try {
            // Reads only the first row and returns null when there are no rows. A null KEY_STRING
            // makes the CookieKey constructor throw, and that is wrapped as PersistenceException.
            if (rs.next()) {
                
                String keyString = rs.getString("KEY_STRING");
                result = new CookieKey(keyString);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
}
