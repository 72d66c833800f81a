package com.torrotix.ubuild.services.database;

import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;

import org.apache.log4j.Logger;

/**
 * Base for starting, stopping and backing up the database. getInstance picks the single subclass
 * used by the whole process.
 */
public abstract class DatabaseService {
    /*
     * Class data
     */
    protected static final Logger log =
        Logger.getLogger(DatabaseService.class.getName());
    
    /**
     * singleton instance
     */
    private static DatabaseService instance = null;

    /**
     * Values of install.server.db.type. getInstance matches only DERBY_DB, ignoring case. Every
     * other value, including none, gets DefaultDatabaseService.
     */
    public static final String ORACLE_DB = "oracle";
    public static final String DERBY_DB = "derby";
    public static final String MYSQL_DB = "mysql";
    public static final String SQLSERVER_BD = "sqlserver";

    /**
     * Get the current DatabaseService
     *
     * @return current DatabaseService
     */
    public static synchronized DatabaseService getInstance() {
        // Created once, on the first call, under the class lock. Later changes to the system
        // properties have no effect.
        if (instance == null) {
            // figure out which db is being used.
            String dbType = System.getProperty("install.server.db.type");
            // create a new db service for that db type.
            log.info("Creating DatabaseService for database type: " + dbType);

            try {
                if (DERBY_DB.equalsIgnoreCase(dbType)) {
                    String dbPortString =
                        System.getProperty("install.server.db.derby.port");
                    int port = DerbyDatabaseService.DERBY_DB_PORT_DEFAULT;

                    // A missing, blank or non-numeric port falls back to DERBY_DB_PORT_DEFAULT
                    // (11337). Only the emptiness check trims, so "abc" or " 1527" also give
                    // 11337.
                    if ((dbPortString != null)
                            && (dbPortString.trim().length() > 0)) {
                        try {
                            port = Integer.parseInt(dbPortString);
                        }
                        catch (NumberFormatException nfe) {
                            // default to our already set port
                        }
                    }
                    instance = new DerbyDatabaseService(port);
                }
                else {
                    instance = new DefaultDatabaseService();
                }
            }
            catch (Exception e) {
                // Construction failures, such as a bind host that cannot be resolved, are rethrown
                // unchecked. instance stays null, so the next call tries again.
                throw new PersistenceRuntimeException(
                        "Error occurred loading the DatabaseService: "
                            + e.getMessage(), e);
            }
        }

        return instance;
    }

    /**
     * Start up the database.
     */
    public abstract void startDatabase()
    throws Exception;

    /**
     * Shut down the database.
     */
    public abstract void stopDatabase()
    throws Exception;
    
    /**
     * Backup database.
     * 
     * @return Back Up object
     * @throws Exception
     */
    public abstract DatabaseBackUp backUpDatabase()
    throws Exception;
    
    /**
     * Get an array of back ups.
     * 
     * @return array of DatabaseBackUps
     * @throws Exception
     */
    public abstract DatabaseBackUp[] getBackUps()
    throws Exception;
    
    /**
     * Delete a backup.
     * 
     * @param backUpToDelete
     * @throws Exception
     */
    public abstract void deleteBackUp(DatabaseBackUp backUpToDelete)
    throws Exception;
    
    /**
     * Restore a back up.
     * 
     * @param backUpToRestore
     * @throws Exception
     */
    public abstract void restoreBackUp(DatabaseBackUp backUpToRestore)
    throws Exception;
}
