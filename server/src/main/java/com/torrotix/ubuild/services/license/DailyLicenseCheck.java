/*
 * Runs a once-a-day license sweep. When a license path is set and is not the dev-mode marker, each
 * committer with an expired license has that license checked in and is recorded as holding no
 * license, and the number of committers holding seats is then logged as a license metric. Every
 * run queues the next run from its finally block, so the chain goes on whether the sweep runs, is
 * skipped or throws.
 */
package com.torrotix.ubuild.services.license;

import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.services.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DailyLicenseCheck implements Runnable {
    private static final Logger log = Logger.getLogger(DailyLicenseCheck.class);
    
    /**
     * The unit of work is opened before any persistence call and is closed in finally. A
     * PersistenceException is rethrown unchecked, and the next run is still scheduled.
     */
    public void run() {
        UnitOfWork uow = null;

        try {
            uow = UnitOfWork.createSystemUnitOfWork();
            
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            String rclLicensePath = settings.getRclLicensePath();
            
            //Expired licenses are only checked when a license path is set and the server is not in dev mode
            if (!StringUtils.isBlank(rclLicensePath) && !StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {
                
                List<RepositoryCommitter> committers = new ArrayList<RepositoryCommitter>();
                RepositoryUsersService repoUsersService = RepositoryUsersService.getInstance();
                
                //Only find expired committers
                committers.addAll(repoUsersService.getCommittersWithExpiredLicenses());
                
                //If there's an existing committer with an expired license, it'll be removed here
                RCLLicenseService licenseService = RCLLicenseService.getInstance();
                // Keyed by committer name, so a name that appears twice keeps a single NONE entry.
                // The records are updated in one call after the loop, not one by one.
                Map<String, UCBLicenseType> committerLicenses = new HashMap<String, UCBLicenseType>();
                
                for (RepositoryCommitter committer : committers) {
                    log.info("Checking in an expired license for repository committer '" + committer.getName() + "'");
                    // The service looks up the committer's current license type by name. A
                    // committer it cannot find is logged there, and the loop goes on.
                    licenseService.unlicenseCommitter(committer.getName());
                    committerLicenses.put(committer.getName(), UCBLicenseType.NONE);
                }
                
                //Update repository committers with new licenses
                RepositoryUsersService.getInstance().updateRepositoryCommitterLicenses(committerLicenses);
               //Send latest license counts
               logLicenseUsage();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Persistence error checking license.", e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
            scheduleLicenseCheck();
        }
        
    }
    
    /**
     * Schedules the next license check to run one day from now,
     * replacing any previously scheduled check.
     */
    private void scheduleLicenseCheck() {
        Scheduler scheduler = Scheduler.getInstance();
        // Example: a run at 09:15 on the 3rd queues the next run for 09:15 on the 4th, because
        // adding to Calendar.DATE keeps the local clock time.
        Calendar current = Calendar.getInstance();
        
        // Advance the time by one day
        current.add(Calendar.DATE, 1);
        
        try {
            log.debug("Scheduling a license check to run " + current.getTime().toString());
            
            // Both calls use the same event name, so each run replaces the pending check instead
            // of queuing another one beside it.
            scheduler.removeOneTimeEvent("License Check");
            scheduler.addOneTimeEvent("License Check", new DailyLicenseCheck(), current.getTime());
        }
        catch (UBuildException ex) {
            // The failure is only logged, so an error here never replaces an exception that run is
            // already propagating through its finally block.
            log.error("Unable to schedule the next license check.", ex);
        }
    }
    
    /**
     * Logs the current license count.
     */
    private void logLicenseUsage() {
        // The metric value is the size of this list. For example, three committers holding seats
        // logs FLOATING_USER with the value 3.
        List<RepositoryCommitter> committersHoldingSeats =
                RepositoryUsersService.getInstance().getCommittersHoldingSeats();
        
        // A new metrics logger is built on each call. Write errors of the metric library's
        // persistence type are logged inside logLicenseMetric rather than thrown.
        MetricsLogger metricsLogger = new MetricsLogger("795c47c590734ed9a028b7e3f5be0da3",
                "IBM TorroTix Build Committer");
        metricsLogger.logLicenseMetric("FLOATING_USER", committersHoldingSeats.size());
    }
}
