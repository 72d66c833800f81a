/*
 * Stores CleanupConfig objects in a SQL table and reads them back. Insert and update write the
 * name, the description built from it and the whole config marshalled to XML. Restore rebuilds the
 * object from the XML column and then sets id, version and name from their own columns. The SQL
 * text comes from getStatement by key, so the parameter order here must match those statements.
 * Update uses optimistic locking on the version column.
 */
package com.torrotix.ubuild.domain.cleanup;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;

import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class CleanupConfigDaoSql
extends DaoSql <CleanupConfig> {
    /**
     * Constant: log4j logger.
     */
    private static final Logger log =
        Logger.getLogger(CleanupConfigDaoSql.class.getName());

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(java.lang.Object)
     */
    @Override
    public void insert(CleanupConfig cleanupConfig)
    throws PersistenceException {
        long id = cleanupConfig.getId();
        long ver = cleanupConfig.getVer();

        PreparedStatement stmt = null;
        
        try {
            // col is increased before each bind, so JDBC parameters start at 1: id, version, name,
            // description, XML data as 1 to 5.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, cleanupConfig.getName());
            col++;
            stmt.setString(col, cleanupConfig.getDescription());
            
            XMLMarshaller<CleanupConfig> marshaller = getMarshaller(cleanupConfig);
            String xml = marshaller.getString(cleanupConfig);
            col++;
            // The length passed is xml.length(), a count of characters, which matches what the
            // StringReader supplies.
            stmt.setCharacterStream(col, new StringReader(xml), xml.length());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }   // end method insert()

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(java.lang.Object)
     */
    @Override
    public void update(CleanupConfig cleanupConfig)
    throws PersistenceException {
        long id = cleanupConfig.getId();
        long oldVer = cleanupConfig.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // With oldVer 3, the row is set to version 4 only where its version is still 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, cleanupConfig.getName());
            col++;
            stmt.setString(col, cleanupConfig.getDescription());
            
            XMLMarshaller<CleanupConfig> marshaller = getMarshaller(cleanupConfig);
            String xml = marshaller.getString(cleanupConfig);
            col++;
            stmt.setCharacterStream(col, new StringReader(xml), xml.length());
            
            // Id and old version are bound last, as parameters 5 and 6, so the UPDATE statement's
            // WHERE placeholders must come after its four SET values.
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Zero rows means no row had this id with the old version; the exception is caught
            // below and wrapped in a PersistenceException like any other failure.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The object's version changes only after the row was updated, so a failed update
            // leaves it at the old version.
            cleanupConfig.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }   // end method update()

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public CleanupConfig restore(ResultSet rs)
    throws PersistenceException {
        CleanupConfig result = null;

        try {
            // Only the first row is read; an empty result set yields null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");

                Reader dr = rs.getCharacterStream("DATA");
                result = getMarshaller(CleanupConfig.class).loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                // The field is assigned directly, so restoring does not go through setName and its
                // setDirty call.
                result.name = name;
            }
                
            return result;
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }   // end method restore()
}
