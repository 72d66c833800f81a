/*
 * Checks out a committer license for each name in a committers-added event, then records each
 * outcome through the repository users service in one call. The work runs inside a system unit of
 * work, which is closed once it has been created. Licensing is skipped when the RCL license path
 * setting is blank or equals the dev-mode marker. A failed settings restore is logged and stops
 * the work, while a failure to create the unit of work becomes a RuntimeException.
 */
package com.torrotix.ubuild.domain.repositoryusers.events;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.license.LicenseException;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RepositoryCommittersAddedEventListener 
implements EventListener {
    /*
     * Logging
     */
    private final static Logger log = Logger.getLogger(RepositoryCommittersAddedEventListener.class);

    
    /*
     * Methods
     */
    @Override
    public Class getEventClass() {
        return RepositoryCommittersAddedEvent.class;
    }
    

    @Override
    public Criteria[] getCriteria() {
        // No criteria are given, so selecting events rests on getEventClass and the instanceof
        // check in handleEvent.
        return null;
    }


    @Override
    public void handleEvent(EventObject event) {
        // Any other event type is ignored without logging.
        if (event instanceof RepositoryCommittersAddedEvent) {
            UnitOfWork uow = null;
            
            try {
                uow = UnitOfWork.createSystemUnitOfWork();
                
                try {
                    // If restoring settings throws PersistenceException, the inner catch logs it,
                    // and no license is checked out or recorded.
                    ServerSettings settings = ServerSettingsFactory.getInstance().restore();
                    String rclLicensePath = settings.getRclLicensePath();
                    
                    // Example: a path of "   " or "#DEV_MODE#" skips licensing entirely, so no
                    // committer license results are written.
                    if (!StringUtils.isBlank(rclLicensePath) &&
                        !StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {

                        RepositoryCommittersAddedEvent committerAddedEvent = (RepositoryCommittersAddedEvent) event;
                        @SuppressWarnings("unchecked")
                        List<String> committers = (List<String>) committerAddedEvent.getSource();
                    
                        RCLLicenseService licenseService = RCLLicenseService.getInstance();
                        
                        Map<String, UCBLicenseType> committerLicenses = new HashMap<String, UCBLicenseType>();
                        
                        // Each committer is licensed on its own; a name listed twice is licensed
                        // twice, and its map entry is overwritten.
                        for (String committer : committers) {
                            log.info("Adding repository committer '" + committer + "' and checking out a license.");
                            
                            try { 
                                UCBLicenseType licenseType = UCBLicenseType.COMMITTER;
                                licenseService.licenseCommitter(committer, licenseType); 
                                committerLicenses.put(committer, licenseType);
                            }
                            catch (LicenseException e) { 
                                // A LicenseException for one committer is not rethrown; that
                                // committer is recorded as NONE and the loop goes on with the
                                // rest.
                                committerLicenses.put(committer, UCBLicenseType.NONE);
                            }
                        }
                        
                        // Called once, with every committer's result, after all checkout attempts.
                        RepositoryUsersService.getInstance().updateRepositoryCommitterLicenses(committerLicenses);
                    }
                }
                catch (PersistenceException e) {
                    log.error("Unable to get RCL server information.", e);
                }
                
            }
            catch (PersistenceException e) {
                // Reached only when creating the unit of work fails, since persistence errors
                // inside are handled by the inner catch.
                throw new RuntimeException("Error creating Unit Of Work while checking out a license.");
            }
            finally {
                // uow is still null when creation failed, so there is nothing to close.
                if (uow != null) {
                    uow.close();
                }
            }
        }
    }
}
