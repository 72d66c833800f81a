/*
 * Scheduled job that backs up the database, then deletes older backups beyond the limit in the
 * server settings. Only run does any work. The schedule and prepare hooks do nothing, and the job
 * always reports itself active. Both services are passed in at construction and are not persisted.
 */
package com.torrotix.ubuild.domain.backup;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.schedule.Schedulable;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.services.database.DatabaseBackUp;
import com.torrotix.ubuild.services.database.DatabaseService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseBackupSchedulable extends AbstractPersistent
implements Schedulable {
    private static final long serialVersionUID = 1L;
    private static final Logger log =
            Logger.getLogger(DatabaseBackupSchedulable.class);

    
    /**
     * non-persistent fields
     */
    private final DatabaseService databaseService;
    private final ServerSettings serverSettings;
    

    public DatabaseBackupSchedulable(DatabaseService databaseService,
                                     ServerSettings serverSettings) {
        // The fixed id of 1 is the same id the DAO's restoreAll asks for.
        setId(1L);
        this.databaseService = databaseService;
        this.serverSettings = serverSettings;
    }


    @Override
    public void setSchedule(Schedule schedule) throws PersistenceException {
        // Not used
    }


    @Override
    public Schedule getSchedule() throws PersistenceException {
        // Not used
        return null;
    }


    @Override
    public String getDescription() {
        return "Scheduled Database Backup";
    }


    @Override
    public void prepare(Map context) {
        // Not used
    }


    @Override
    public boolean isActive() {
        return true;
    }


    @Override
    public void run() {
        try {
            databaseService.backUpDatabase();
            int maxBackups = serverSettings.getMaxBackups();
            // A limit of zero or less turns pruning off and keeps every backup.
            if (maxBackups > 0) {
                DatabaseBackUp[] backups = databaseService.getBackUps();
                if (backups != null && maxBackups < backups.length) {
                    // Sorts in the reverse of the comparator's order, then deletes from index
                    // maxBackups on, which keeps the first maxBackups entries; with a limit of 3
                    // and 5 backups, entries 3 and 4 are deleted.
                    Arrays.sort(backups, Collections.reverseOrder(new DatabaseBackUp
                            .DatabaseBackUpComparator()));
                    for (int i = maxBackups; i < backups.length; i++) {
                        // Each deletion has its own try, so one failure is logged and the
                        // remaining deletions still run.
                        try {
                            databaseService.deleteBackUp(backups[i]);
                        }
                        catch (Exception e) {
                            log.error("Error occurred during a scheduled database backup deletion", e);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures in the backup or in listing backups are logged rather than thrown out of
            // run; pruning is skipped when the backup itself fails.
            log.error("Error occurred during a scheduled database backup", e);
        }
    }

}
