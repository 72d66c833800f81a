/*
 * Prepares the shared state before build lives are cleaned up, reading base and per-status
 * expiration and minimum-keep settings from the cleanup config, where Integer.MAX_VALUE means
 * "never". It sets skipInactive, skipArchived and shortestExpiration, and sets aborted when the
 * policy would remove nothing. Later code that reads the same state relies on these fields, so run
 * must finish first. It does nothing if the state is already aborted. Persistence failures while
 * loading statuses are rethrown unchecked, because run cannot throw checked exceptions.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Initializes important configuration information for the cleanup build lives step.
 */
class CleanupBuildLivesStepInit implements Runnable {
    /**
     * Uses the cleanup step's logger, so these messages appear under that step's log category.
     */
    private static Logger log = CleanupBuildLivesStep.log;
    
    /**
     * Holds the config this reads and is the only place the results are written.
     */
    private final CleanupBuildLivesStepSharedState state;
    
    CleanupBuildLivesStepInit(CleanupBuildLivesStepSharedState state) {
        this.state = state;
    }
    
    /**
     * Initializes the shared state for the cleanup build lives step, including marking the step
     * as aborted if there is nothing to do.
     */
    public void run() {
        // An earlier abort leaves every flag as it was.
        if (state.aborted) {
            return;
        }
        
        // get configuration settings
        final int baseProtectCount = state.cleanupConfig.getBaseMinKeep();
        final int baseExpirationDays = state.cleanupConfig.getBaseExpiration();
        
        // abort if everything is set to be kept forever
        if (baseProtectCount == Integer.MAX_VALUE) {
            log.info("Skipping Buildlife cleanup: never cleanup");
            state.aborted = true;
            return;
        }
        
        // abort if everything is set to be protected forever
        if (baseExpirationDays == Integer.MAX_VALUE) {
            log.info("Skipping Buildlife cleanup: never cleanup");
            state.aborted = true;
            return;
        }
        
        // load list of statuses
        Status[] statusArray;
        try {
            // The statuses are loaded once and reused for the inactive check, the shortest
            // expiration and the log output.
            statusArray = StatusFactory.getInstance().restoreAll();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // determine if the inactive items should be skipped
        state.skipInactive = true;
        if (state.cleanupConfig.getDeactiveExpiration() < Integer.MAX_VALUE
                && state.cleanupConfig.getDeactiveMinKeep() < Integer.MAX_VALUE
                && CleanupConfig.CLEANUP_INACTIVATE.isLessThan(
                        state.cleanupConfig.getDeactiveCleanupType())) {
            state.skipInactive = false;
        }
        if (state.skipInactive) {
            // Second, any status set to CLEANUP_DELETE with both limits finite also clears the
            // flag; the loop stops at the first such status.
            for (Status status : statusArray) {
                CleanupConfig.StatusCleanupType cleanupType = state.cleanupConfig.getStatusCleanupType(status);
                if (CleanupConfig.CLEANUP_DELETE.equals(cleanupType)
                        && state.cleanupConfig.getStatusExpiration(status) < Integer.MAX_VALUE
                        && state.cleanupConfig.getStatusMinKeep(status) < Integer.MAX_VALUE) {
                    state.skipInactive = false;
                    break;
                }
            }
        }
        
        // determine if the archived items should be skipped
        Status archivedStatus;
        try {
            archivedStatus = StatusFactory.getInstance().restoreArchivedStatus();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        // The archived status is never cleaned if either its expiration or its minimum keep is
        // infinite.
        boolean neverCleanupArchived = 
            state.cleanupConfig.getStatusExpiration(archivedStatus) == Integer.MAX_VALUE
            || state.cleanupConfig.getStatusMinKeep(archivedStatus) == Integer.MAX_VALUE;
        CleanupConfig.StatusCleanupType archivedCleanupType = 
            state.cleanupConfig.getStatusCleanupType(archivedStatus);
        // A null cleanup type counts as doing nothing, as does any type not ranked above
        // CLEANUP_ARCHIVE.
        boolean archivedCleanupTypeWillDoSomething = archivedCleanupType != null
            && archivedCleanupType.isGreaterThan(CleanupConfig.CLEANUP_ARCHIVE);
        state.skipArchived = neverCleanupArchived || !archivedCleanupTypeWillDoSomething;
        
        // calculate the shortest expiration interval
        int shortestExpiration = state.cleanupConfig.getBaseExpiration();
        for (Status element : statusArray) {
            int exp = state.cleanupConfig.getStatusExpiration(element);
            if (shortestExpiration > exp) {
                shortestExpiration = exp;
            }
        }
        state.shortestExpiration = shortestExpiration;
        
        // abort because everything is set to never cleanup
        if (shortestExpiration == Integer.MAX_VALUE) {
            log.info("Skipping build life cleanup. Policy set to never cleanup.");
            state.aborted = true;
            return;
        }
        
        // show the log messages
        DateHelper dateHelper = DateHelper.getInstance();
        DateFormat longFormat = dateHelper.getLongDateTimeFormat();
        if (log.isInfoEnabled()) {
            // The 24L literal keeps the multiplication in long; 30 days is 2,592,000,000 ms, which
            // would overflow an int.
            long safeDateMillis = state.processStartMillis - (baseExpirationDays * 24L * 60 * 60 * 1000);
            Date safeDate = new Date(safeDateMillis);
            log.info("Skipping build lives with statuses assigned after "
                    + longFormat.format(safeDate));
            log.info("Skipping youngest " + baseProtectCount + " build lives");
        }
        if (log.isInfoEnabled()) {
            for (Status status : statusArray) {
                int exp = state.cleanupConfig.getStatusExpiration(status);
                Integer minKeep = state.cleanupConfig.getStatusMinKeep(status);
                
                // A status with infinite expiration gets a single "skipping" line and no date or
                // keep count.
                if (exp == Integer.MAX_VALUE) {
                    log.info("Skipping build lives with Status \"" + status.getName() + "\"");
                }
                else {
                    long safeDateMillis = state.processStartMillis - (exp * 24L * 60 * 60 * 1000);
                    Date safeDate = new Date(safeDateMillis);
                    
                    log.info("Skipping build lives with status \""
                            + status.getName()
                            + "\" assigned after "
                            + longFormat.format(safeDate));
                    log.info("Skipping " + minKeep + " build lives"
                            + " most recently assigned status \""
                            + status.getName() + "\"");
                }
            }
        }
    }
}
