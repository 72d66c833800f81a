package com.torrotix.ubuild.services.database;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.ubuild.domain.InitializationException;
import com.torrotix.ubuild.domain.db.DatabaseHistory;
import com.torrotix.ubuild.domain.db.DatabaseVersion;
import com.torrotix.ubuild.domain.db.DatabaseVersionFactory;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.spring.SpringSupport;

import java.io.File;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Implementation of DatabaseService for Derby database.  This class provides 
 * the ability to start an embedded Derby database.   
 */
public class DerbyDatabaseService
extends DatabaseService {
    
    /**
     * The derby default database port 
     */
    public static final int DERBY_DB_PORT_DEFAULT = 11337;

    /**
     * Max number of attempts to start the database 
     */
    private static final int MAX_START_RETRY = 200;
    
    /**
     * Max number of attempts to stop the database 
     */
    private static final int MAX_STOP_RETRY = 50;

    /**
     * Backup directory name pattern. getBackUps parses it back into the date and deleteBackUp
     * rebuilds it, so all three must agree. It uses dashes and an underscore instead of colons and
     * spaces.
     */
    private static final String BACKUP_DIR_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    
    /**
     * Display name only. Both formats stop at seconds, so two backups in the same second map to
     * one directory.
     */
    private static final String BACKUP_NAME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * InetAddress for server 
     */
    private InetAddress address = null;
    
    /**
     * Port number for server 
     */
    private int port;

    /**
     * Derby server control 
     */
    private NetworkServerControl serverControl = null;

    /**
     * Flag for whether the server is running.  Assumes it is stopped
     * on initialization
     */
    private boolean isRunning = false;

    /**
     * Resolves the bind host (default localhost) and creates the network server control. No server
     * is started yet.
     */
    protected DerbyDatabaseService(int port) throws Exception {
        // get a couple of important params
        String addressValue =
            System.getProperty("install.server.db.derby.bind.host", "localhost");
        this.address = InetAddress.getByName(addressValue);
        this.port = port;
        
        serverControl =
            new NetworkServerControl(this.address, this.port);
        
        // Set up the system...
        
        String defaultDerbyHome = (new File("../var/db")).getAbsolutePath();
        String derbyHome =
            System.getProperty("install.server.db.derby.home", defaultDerbyHome);
        // Must be set before the Derby engine boots, since Derby reads derby.system.home at
        // startup. The default ../var/db is relative to the working directory.
        System.setProperty("derby.system.home", derbyHome);
    }

    @Override
    public synchronized void startDatabase() throws Exception {
        // After starting the server, it takes it a while to actually start listening.
        serverControl.start(null);

        // Pings every 100 ms, up to 200 tries (about 20 seconds). The first successful ping marks
        // the server running. Interrupts are swallowed, so polling continues.
        int count = 0;

        // try to ping the server, and wait for up to MAX_START_RETRY * 100  milliseconds.
        while (!isRunning && (count < MAX_START_RETRY)) {
            try {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie) {
                    // ignore this
                }
                serverControl.ping();
                isRunning = true;
            }
            catch (Exception e) {
                count++;
            }
        }

        // If no ping succeeded, isRunning stays false and startup fails.
        if (!isRunning) {
            throw new InitializationException("Could not start database on " + address + " port "
                + port + "!");
        }
        log.info("Derby database is running on host: " + address + " port: " + port + " !");
        createSchemaIfAbsent();
    }

    /**
     * On an empty database (no DATABASE_VERSION table), creates the tables of the DAOs and of the
     * reporting by running the class path script sql/derby/schema.sql, statements separated by ';',
     * in one transaction. Hibernate creates the tables of its mapped classes itself.
     */
    private void createSchemaIfAbsent() throws Exception {
        DataSource ds = (DataSource)SpringSupport.getInstance().getBean("baseDataSource");
        Connection conn = ds.getConnection();
        try {
            ResultSet tables = conn.getMetaData().getTables(null, null, "DATABASE_VERSION", null);
            boolean hasSchema = tables.next();
            tables.close();
            if (!hasSchema) {
                log.info("Creating the database schema...");
                conn.setAutoCommit(false);
                Statement stmt = conn.createStatement();
                try {
                    Scanner script = new Scanner(getClass().getResourceAsStream("/sql/derby/schema.sql"), "UTF-8");
                    try {
                        script.useDelimiter(";");
                        while (script.hasNext()) {
                            String sql = script.next().trim();
                            if (sql.length() > 0) {
                                stmt.execute(sql);
                            }
                        }
                    }
                    finally {
                        script.close();
                    }
                }
                finally {
                    stmt.close();
                }
                conn.commit();
            }
        }
        finally {
            conn.close();
        }
    }


    @Override
    public synchronized void stopDatabase() throws Exception {
        // Does nothing unless startDatabase succeeded.
        if (isRunning) {

            // try to shutdown, but it might take a while
            serverControl.shutdown();
            
            int count = 0;
            
            // Here a failing ping means success. Up to 50 polls at 100 ms (about 5 seconds) wait
            // for the server to stop answering.
            while (isRunning && (count < MAX_STOP_RETRY)) {
                try {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ie) {
                        // ignore this
                    }
                    serverControl.ping();
                    count++;
                }
                catch (Exception e) {
                    isRunning = false;
                }
            }

            // On timeout isRunning stays true, so a later call attempts the shutdown again.
            if (isRunning) {
                throw new Exception("Could not shutdown Derby database on " + address + " port "
                    + port + "!");
            }
        }
    }
    
    @Override
    public synchronized DatabaseBackUp backUpDatabase()
    throws Exception {
        DatabaseBackUp backUp = new DatabaseBackUp();
        backUp.setBackUpDate(new Date());

        DataSource ds = (DataSource)SpringSupport.getInstance().getBean("baseDataSource");
        Connection conn = ds.getConnection();
        
        // Now run the backup...
        CallableStatement stmt = null;
        
        // One instant feeds both the directory name and the display name, so getBackUps rebuilds
        // the same name from the directory.
        SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
        String timestamp = df.format(backUp.getBackUpDate());
        
        df = new SimpleDateFormat(BACKUP_NAME_FORMAT);
        backUp.setName(df.format(backUp.getBackUpDate()));
        
        // Relative to the working directory, as are the paths used for listing and deleting
        // backups.
        String backupdirectory = "../var/db/backup/" + timestamp;
        
        log.info("Starting Derby database back-up....");

        try {
            stmt = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)" );
            stmt.setString(1, backupdirectory);
            stmt.execute();
            // Closed and nulled on success so the finally block does not close them again. On
            // failure, finally closes whatever is still open.
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;

            log.info("Derby database back-up completed to " + backupdirectory);
            
            // also record the history of the backup...
            DatabaseVersion dbVersion = DatabaseVersionFactory.getInstance().restore();
            DatabaseHistory backupHistory =
                new DatabaseHistory(true);
            backupHistory.setDate(new Date());
            backupHistory.setDescription("Backed up the database as backup " + backUp.getName()
                + " at version " + dbVersion.getVersion());
            // Needs a current UnitOfWork with a user. A failure here is logged and rethrown even
            // though the backup files already exist.
            backupHistory.setUsername(UnitOfWork.getCurrent().getUser().getName());
            backupHistory.store();
            
            // now check to see if we need to delete old backups
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // Zero or less keeps every backup. Otherwise the first (length - max) entries from
            // getBackUps are deleted. For example, 7 backups with max 5 deletes entries 0 and 1.
            if (settings.getMaxBackups() > 0) {
                DatabaseBackUp[] backups = getBackUps();
                
                if (backups.length > settings.getMaxBackups()) {
                    for (int i = 0; i < backups.length - settings.getMaxBackups(); i++) {
                        deleteBackUp(backups[i]);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("Error backing up the database", e);
            throw e;
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }

            if (conn != null) {
                conn.close();
            }
        }
        
        return backUp;
    }

    @Override
    public synchronized DatabaseBackUp[] getBackUps()
    throws Exception {
        // Each subdirectory of ../var/db/backup becomes one backup. A name that does not parse
        // with BACKUP_DIR_FORMAT aborts the whole listing. A missing directory yields an empty
        // array, and entries are sorted by directory name, which is oldest first.
        List<DatabaseBackUp> backUps = new ArrayList<DatabaseBackUp>();
        
        File backUpsDir = new File("../var/db/backup");
        File[] backUpDirs = backUpsDir.listFiles();
        
        if (backUpDirs != null) {
            java.util.Arrays.sort(backUpDirs);
            SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
            SimpleDateFormat nameFormat = new SimpleDateFormat(BACKUP_NAME_FORMAT);
            
            for (int i = 0; i < backUpDirs.length; i++) {
                if (backUpDirs[i].isDirectory()) {
                    DatabaseBackUp backUp = new DatabaseBackUp();
                    backUp.setBackUpDate(df.parse(backUpDirs[i].getName()));
                    backUp.setName(nameFormat.format(backUp.getBackUpDate()));
                    
                    backUps.add(backUp);
                }
            }
            
        }
        
        return backUps.toArray(new DatabaseBackUp[backUps.size()]);
    }

    @Override
    public synchronized void deleteBackUp(DatabaseBackUp backUp)
    throws Exception {
        // Null is ignored. The directory is found from the date alone, not the name, and a missing
        // directory is left alone.
        if (backUp != null) {
            SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
            String backUpDirName = df.format(backUp.getBackUpDate());
            
            File backUpsDir = new File("../var/db/backup");
            File backUpDir = new File(backUpsDir, backUpDirName);
            
            if (backUpDir.exists()) {
                FileUtils.deleteFile(backUpDir);
            }
        }
    }

    @Override
    public synchronized void restoreBackUp(DatabaseBackUp backUp)
    throws Exception {
    }
}
