/*
 * Serves as the DatabaseService that DatabaseService.getInstance creates for any database type
 * other than Derby. Start and stop do nothing. All four backup operations throw
 * UnsupportedOperationException, so callers must handle that exception on these databases.
 */
package com.torrotix.ubuild.services.database;

/**
 * Default implementation of DatabaseService 
 */
public class DefaultDatabaseService
extends DatabaseService {
    /**
     * Protected, so code outside this package gets an instance only through
     * DatabaseService.getInstance.
     */
    protected DefaultDatabaseService()
    throws Exception {
        // no-op
    }

    @Override
    public synchronized void startDatabase() throws Exception {
    }

    @Override
    public synchronized void stopDatabase() throws Exception {
    }

    @Override
    public synchronized DatabaseBackUp backUpDatabase() throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

    @Override
    public DatabaseBackUp[] getBackUps() throws Exception {
        // Listing also throws rather than returning an empty array.
        throw new UnsupportedOperationException("Database backup not supported");
    }

    @Override
    public void deleteBackUp(DatabaseBackUp backUp) throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

    @Override
    public void restoreBackUp(DatabaseBackUp backUp) throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }
}
