/*
 * Maps Proxy objects to and from a database table through JDBC. Insert and update bind the proxy's
 * fields to named SQL statements in a fixed column order and encrypt the password on the way in.
 * Restore reads one row back, decrypts the password and injects the values into a new Proxy
 * through class metadata. Update does optimistic locking by matching the stored version and
 * writing it incremented by one. JDBC and encryption errors are rethrown as PersistenceException,
 * and each statement is closed in a finally block.
 */
package com.torrotix.ubuild.domain.proxy;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JDBC database accessor for Proxys.
 */
public class ProxyDaoSql extends DaoSql {

    private static final Logger log = Logger.getLogger(ProxyDaoSql.class.getName());

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // The caller must assign the id before insert, because it is bound as the first column and
        // nothing here generates one.
        final long id = target.getId(); // note that the id field should have already been set.
        final long ver = target.getVer();

        // insert the object into the main table
        PreparedStatement stmt = null;
        try {
            final Proxy myTarget = (Proxy) target;
            int col = 0;

            // The setter order below must match the placeholder order in the "INSERT" statement
            // text: id, version, name, description, host, port, username, password.
            stmt = getConnection().prepareStatement(this.getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());
            stmt.setString(++col, myTarget.getHost());
            stmt.setInt(++col, myTarget.getPort());
            stmt.setString(++col, myTarget.getUsername());
            // The password is only ever stored encrypted, and restore decrypts it, so both
            // directions must go through CryptStringUtil.
            stmt.setString(++col, CryptStringUtil.encrypt(myTarget.getPassword()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Catches everything, so a non-Proxy target (a failed cast), SQL errors and encryption
            // errors all reach the caller as PersistenceException.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // Runs on both success and failure so the statement is released; stmt is still null
            // here if preparing it failed.
            this.close(stmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();

        log.debug("id: " + id + ", oldVer: " + oldVer);

        // increment the version
        final long newVer = oldVer + 1;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        // update the record in the main table
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            final Proxy myTarget = (Proxy) target;
            int col = 0;

            // The "UPDATE" text takes the new version first, then the data columns, then id and
            // old version as its WHERE match, in the order bound below.
            stmt = this.getConnection().prepareStatement(this.getStatement("UPDATE"));
            stmt.setLong(++col, newVer); // version
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());
            stmt.setString(++col, myTarget.getHost());
            stmt.setInt(++col, myTarget.getPort());
            stmt.setString(++col, myTarget.getUsername());
            stmt.setString(++col, CryptStringUtil.encrypt(myTarget.getPassword()));
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            // For example, a proxy held at version 3 binds 4 and 3; if another session already
            // stored version 4, no row matches and the count is 0.
            updateCount = stmt.executeUpdate();

            // The target's version moves to newVer only after a row was changed, so a failed
            // update leaves the object at its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // store the new version in the target
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (GeneralSecurityException e) {
            // encrypt declares GeneralSecurityException, so it is wrapped separately with its own
            // message.
            throw new PersistenceException("Error encrypting password", e);
        }
        finally {
            this.close(stmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Proxy result = null;
        try {
            // Only the first row of the result set is read; with no rows the method returns null.
            if (rs.next()) {
                int col = 0;

                final Long id = rs.getLong("ID");
                final long ver = rs.getLong("VERSION");
                final String name = rs.getString("NAME");
                final String description = rs.getString("DESCRIPTION");
                final String host = rs.getString("HOST");
                final int port = rs.getInt("PORT");
                final String username = rs.getString("USERNAME");
                String password = rs.getString("PASSWORD");
                // Reverses the encryption applied in insert and update.
                password = CryptStringUtil.decrypt(password);

                final ClassMetaData md = ClassMetaData.get(Proxy.class);
                FieldMetaData fmd = null;

                result = new Proxy(false);

                result.setId(id);
                result.setVer(ver);

                // Values are set by injection through the class metadata rather than by setters,
                // so these field-name strings must match Proxy's field names.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);
                fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);
                fmd = md.getFieldMetaData("username");
                fmd.injectValue(result, username);
                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
}
