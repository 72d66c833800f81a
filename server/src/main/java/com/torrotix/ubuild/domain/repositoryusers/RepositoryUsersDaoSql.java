/*
 * Stores the single RepositoryUsers instance as XML in one database row, and copies that XML to a
 * file after each successful insert or update. restoreRepositoryUsers reads the row through
 * restore. When the row is missing, has no committers or cannot be read, it loads the file
 * instead. If that fails too, it ends with a new instance flagged as tampered with. update passes
 * the old and new version numbers and treats zero updated rows as a concurrent modification.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class RepositoryUsersDaoSql extends DaoSql<RepositoryUsers> {
    
    private static final Logger log =
            Logger.getLogger(RepositoryUsersDaoSql.class.getName());
    
    private static final String RESTORE_REPOSITORY_USERS = "RESTORE_REPOSITORY_USERS";
    
    /**
     * A relative path, resolved against the process working directory. persistToFile writes it,
     * and restoreRepositoryUsers reads it.
     */
    private static final String FILE_NAME = "../var/db/data/seg0/zz100.dat";
    private static final String DELETE_ALL = "DELETE_ALL";
    
    /**
     * Serves both reads: loadFrom for the database column, and readStream for the file copy.
     */
    private RepositoryUsersXMLMarshaller marshaller = new RepositoryUsersXMLMarshaller();

    public RepositoryUsers restoreRepositoryUsers() {
        RepositoryUsers result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_REPOSITORY_USERS));
            rs = stmt.executeQuery();
            result = this.restore(rs); 
            // A missing row or an instance without committers is refused by throwing, so it is not
            // returned as loaded.
            if (result == null || result.getCommitterArray().length == 0) {
                throw new PersistenceException();
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions skip the file fallback and reach the caller; the finally block
            // still closes the result set and statement.
            throw e;    
        }
        catch (Exception e) {
            
            // look for file
            File file = new File(FILE_NAME);
            // Checked failures fall back to the XML copy written by persistToFile, and the
            // instance read from it is marked with setNew.
            if (file.exists()) {
                
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    result = marshaller.readStream(in);
                    result.setNew();
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                    // A file that cannot be parsed yields a new instance with tamperedWith set.
                    result = new RepositoryUsers(true, true);
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException ee) {
                        }
                    }
                }
            }
            else {
                // Without a file, an instance read from the database but holding no committers is
                // still returned. Only a null result becomes a new tampered instance.
                if (result == null) {
                    result = new RepositoryUsers(true, true);
                }
            }
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * @see DaoSql#insert(Persistent)
     */
    public void insert(RepositoryUsers target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        PreparedStatement deleteStmt = null;
        
        try {
            // DELETE_ALL runs before the insert, so a failure in it stops the insert and surfaces
            // as a PersistenceException.
            String deleteAllSql = getStatement(DELETE_ALL);
            deleteStmt = getConnection().prepareStatement(deleteAllSql);
            deleteStmt.executeUpdate();
        
            // store in the database
            String sql = getStatement(INSERT);
            log.debug("insert: " + sql);
            stmt = getConnection().prepareStatement(sql);
            
            // Parameters are the id, the version, and then the XML that DaoSqlHelper.setXml binds
            // at index 3 and returns for the file copy.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            
            String xml = DaoSqlHelper.setXml(stmt, 3, target);
            
            stmt.executeUpdate();
            
            // The file is written only after the database has accepted the row.
            persistToFile(xml);
        }
        catch (RuntimeException e) {
            throw e;    
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
            close(deleteStmt);
        }
    }
    
    /**
     * Update the object in the db 
     * 
     * @see DaoSql#update(Persistent)
     */
    public void update(RepositoryUsers target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: version 4 is written as 5, with 4 bound as the last parameter. Zero updated
        // rows raises ConcurrentModificationException, and the target keeps version 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " +
                newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            
            stmt.setLong(1, newVer);

            String xml = DaoSqlHelper.setXml(stmt, 2, target);
            
            stmt.setLong(3, id);
            stmt.setLong(4, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            if (updateCount == 0) {
                throw new ConcurrentModificationException(); 
            }
            
            // The in-memory version advances only after the row count confirms the update.
            target.setVer(newVer);
            persistToFile(xml);
        }
        catch (RuntimeException e) {
            throw e;    
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error updating object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * This restores the object from the result set
     * 
     * @see DaoSql#restore(ResultSet)
     */
    public RepositoryUsers restore(ResultSet rs) throws PersistenceException {    
        RepositoryUsers result = null;
        try {
            // Only the first row is read. An empty result set returns null, which
            // restoreRepositoryUsers treats as a failure.
            if (rs.next()) {
               int col = 0;
               // Columns are read by position: id, version, then the XML as a character stream.
               col += 1; long id = rs.getLong(col);
               col += 1; int ver = rs.getInt(col);
               col += 1;
               Reader dr = rs.getCharacterStream(col);
               try {
                   result = marshaller.loadFrom(dr);
               }
               finally {
                   // Closes the reader even if parsing fails, before the id and version are
                   // applied.
                   dr.close();
               }
               result.setId(id);
               result.setVer(ver);
            }
            
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }
    
    private void persistToFile(String xml) throws IOException {
        
        // Rejects null XML before touching the file system.
        if (xml == null) {
            throw new IllegalArgumentException("The parameter inStream must be non-null.");
        }
        
        File file = new File(FILE_NAME);
        // Parent directories are created on demand. Failing to create them raises IOException,
        // which insert and update wrap in PersistenceException.
        if (!(file.getParentFile().exists()) && !(file.getParentFile().mkdirs())) {
            throw new IOException("Unable to create parent directories for file '" + file.getPath() + "'.");
        }

        IO.writeTextFile(file, xml);
    }
}
