/*
 * Reads singleton persistents over JDBC, looking each one up by its class name, and keeps a
 * process-wide copy of the ServerSettings singleton. Inserts and updates of ServerSettings refresh
 * that copy once the base DAO write returns. restoreSingleton fills it lazily on first request.
 * Other singleton classes are read from the database on every call. The copy is stored and handed
 * out through duplicateForCache, so callers work on their own duplicate rather than the shared
 * one.
 */
package com.torrotix.ubuild.domain.singleton;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC-based DAO for singletons. Server settings are cached.
 */
public class SingletonDaoSql extends DaoSql {

    /*
     * Class Data
     */
    private static final String RESTORE_SINGLETON = "RESTORE_SINGLETON";
    /**
     * Static and volatile, so it is shared by every instance of this DAO in the JVM; it stays null
     * until the first ServerSettings insert, update or restore.
     */
    private static volatile ServerSettings singleton;

    private static void setServerSettings(ServerSettings serverSettings) {
        // Stores a duplicate, so later changes the caller makes to its own object do not reach the
        // cache until that object is written again.
        singleton = serverSettings.duplicateForCache();
    }

    private static ServerSettings getServerSettings() {
        return singleton.duplicateForCache();
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target)
    throws PersistenceException {
        // The cache is refreshed only after the base write returns; if super.insert throws, the
        // cached copy keeps its old value.
        super.insert(target);
        if (target instanceof ServerSettings) {
            setServerSettings((ServerSettings) target);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        super.update(target);
        if (target instanceof ServerSettings) {
            setServerSettings((ServerSettings) target);
        }
    }


    /**
     * @param clazz the class to restore
     * @return the singleton
     * @throws PersistenceException for problems while restoring
     */
    public Singleton restoreSingleton(Class clazz)
    throws PersistenceException {
        Singleton restoredSingleton;
        // Only ServerSettings goes through the cache, and the test is an exact class match, so a
        // subclass of ServerSettings takes the uncached path.
        if (ServerSettings.class.equals(clazz)) {
            if (singleton == null) {
                ServerSettings serverSettings = (ServerSettings) restoreSingletonNoCache(clazz);
                setServerSettings(serverSettings);
            }
            // Each call returns a fresh duplicate of the cached object, not the cached instance.
            restoredSingleton = getServerSettings();
        }
        else {
            restoredSingleton = restoreSingletonNoCache(clazz);
        }
        return restoredSingleton;
    }

    /**
     * @param clazz the class to restore
     * @return the singleton, read without the cache
     * @throws PersistenceException for problems while restoring
     */
    public Singleton restoreSingletonNoCache(Class clazz)
    throws PersistenceException {
        Singleton result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            // The SQL text comes from getStatement under the RESTORE_SINGLETON key, and its only
            // parameter is the fully qualified class name returned by clazz.getName().
            stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_SINGLETON));
            stmt.setString(1, clazz.getName());

            rs = stmt.executeQuery();

            // Turning the rows into an object is left to the inherited restore; a result that is
            // not a Singleton fails this cast and is rethrown below as a PersistenceException.
            result = (Singleton) this.restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Singletons", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Singleton", e);
        }
        finally {
            // Runs on success and on both failure paths, so the result set and statement are
            // closed before returning or throwing.
            close(rs, stmt);
        }
        return result;
    }


}
