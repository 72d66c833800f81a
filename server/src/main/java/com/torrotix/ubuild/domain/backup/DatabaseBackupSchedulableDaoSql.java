/*
 * Persistence adapter for the backup job, which has no stored state. Insert, update and delete do
 * nothing, and restore builds a fresh job from the shared database service and the current server
 * settings.
 */
package com.torrotix.ubuild.domain.backup;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.services.database.DatabaseService;

public class DatabaseBackupSchedulableDaoSql extends DaoSql {

    @Override
    public void insert(Persistent target) throws PersistenceException {
        // Not used
    }

    @Override
    public void update(Persistent target) throws PersistenceException {
        // Not used
    }

    @Override
    public Persistent restore(Long id) throws PersistenceException {
        // The id argument is ignored, so every id yields an equivalent new job.
        return new DatabaseBackupSchedulable(DatabaseService.getInstance(),
                                             ServerSettingsFactory.getInstance().restore());
    }

    @Override
    public void delete(Persistent target) throws PersistenceException {
        // Not used
    }

    @Override
    public Persistent[] restoreAll() throws PersistenceException {
        // restoreAll therefore always returns exactly one job.
        return new Persistent[]{restore(1L)};
    }
}
