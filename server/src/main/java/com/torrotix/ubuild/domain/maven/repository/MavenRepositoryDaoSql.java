/*
 * Maps MavenRepository objects to database rows through the named statements of the base DaoSql.
 * insert writes every field, update rewrites them under an optimistic version check, and restore
 * builds one object from the next row of a result set. Values are bound in a fixed column order
 * that has to match the placeholders of the INSERT and UPDATE statements. On both write and read
 * the password passes through DaoSqlHelper's secure value methods, and the proxy is stored from
 * its Handle.
 */
package com.torrotix.ubuild.domain.maven.repository;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.proxy.Proxy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MavenRepositoryDaoSql extends DaoSql<MavenRepository> {
    
    /*==================================================
     * STATIC FIELDS
     *==================================================*/
    
    /** log4j logging */
    private static final Logger log =
        Logger.getLogger(MavenRepositoryDaoSql.class.getName());

    
    /*==================================================
     * PUBLIC METHODS - DaoSql
     *==================================================*/
    
    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(java.lang.Object)
     */
    @Override
    public void insert(MavenRepository target)
    throws PersistenceException {
        long id = target.getId();
        // insert stores the object's version as it is; only update increments it.
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            MavenRepository myTarget = target;
            int col = 0;

            // The pre-incremented col binds parameters 1 to 9 in the order ID, VERSION, NAME,
            // DESCRIPTION, URL, PROXY_ID, USERNAME, PASSWORD, VERIFY_HASHES.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);                                                 // ID
            stmt.setLong(++col, ver);                                                // VERSION
            DaoSqlHelper.setString(stmt, ++col, myTarget.name);                      // NAME
            DaoSqlHelper.setString(stmt, ++col, myTarget.description);               // DESCRIPTION
            DaoSqlHelper.setString(stmt, ++col, myTarget.url);                       // URL
            // Written from proxyHandle rather than the transient proxy, so a proxy that was never
            // loaded is still stored.
            DaoSqlHelper.setLong(stmt, ++col, myTarget.proxyHandle);                 // PROXY_ID
            DaoSqlHelper.setString(stmt, ++col, myTarget.username);                  // USERNAME
            DaoSqlHelper.setSecureValue(stmt, ++col, myTarget.password);             // PASSWORD
            DaoSqlHelper.setBoolean(stmt, ++col, myTarget.verifyHashes);             // VERIFY_HASHES
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure, including one while encoding the password, is wrapped in
            // PersistenceException.
            throw new PersistenceException(
                    "Error storing object in database", e);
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
    public void update(MavenRepository target)
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer); 
        // Optimistic locking: with oldVer 3 the row is written with VERSION 4, but only where ID
        // matches and VERSION is still 3.
        long newVer = oldVer +1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer); 
        
        PreparedStatement stmt = null;
        try {
            MavenRepository myTarget = target;
            int col = 0;
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(++col, newVer);                                             // VERSION
            DaoSqlHelper.setString(stmt, ++col, myTarget.name);                      // NAME
            DaoSqlHelper.setString(stmt, ++col, myTarget.description);               // DESCRIPTION
            DaoSqlHelper.setString(stmt, ++col, myTarget.url);                       // URL
            DaoSqlHelper.setLong(stmt, ++col, myTarget.proxyHandle);                 // PROXY_ID
            DaoSqlHelper.setString(stmt, ++col, myTarget.username);                  // USERNAME
            DaoSqlHelper.setSecureValue(stmt, ++col, myTarget.password);             // PASSWORD
            DaoSqlHelper.setBoolean(stmt, ++col, myTarget.verifyHashes);             // VERIFY_HASHES
            
            // The last two parameters fill the WHERE clause with the id and the version this
            // object was read with.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            int updateCount = stmt.executeUpdate();
            // No row updated means the row is gone or another writer changed its version; the
            // in-memory version then stays at oldVer.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // Raised only after a successful write, so the next update checks against the new
            // value (4 in the example).
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            // Only SQLException, IOException and GeneralSecurityException are wrapped here;
            // unchecked exceptions pass through as they are.
            throw new PersistenceException(
                    "Error updating object in database", sqle);
        }
        catch (IOException ie) {
            throw new PersistenceException(
                    "Error updating object in database", ie);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException(
                    "Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    

    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public MavenRepository restore(ResultSet rs)
    throws PersistenceException {
        MavenRepository result = null;
        try {
            // Advances the result set by one row and reads only that row; an empty result set
            // returns null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                
                // Fields are then set directly, so the new object is not marked dirty by setters.
                result = new MavenRepository(false);
                result.setId(id);
                result.setVer(ver);
                
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.url = rs.getString("URL");
                
                // Only the handle is read; getProxy loads the Proxy itself when it is first asked
                // for.
                result.proxyHandle = DaoSqlHelper.readHandle(rs, Proxy.class, "PROXY_ID");
                
                result.username = rs.getString("USERNAME");
                // Decodes the value written by setSecureValue back into the plain password.
                result.password = DaoSqlHelper.readSecureString(rs, "PASSWORD");
                
                result.verifyHashes = DaoSqlHelper.readBoolean(rs, "VERIFY_HASHES");
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
    }
}
