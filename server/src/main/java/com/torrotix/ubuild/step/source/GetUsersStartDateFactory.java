/*
 * Computes the date from which repository users are collected for a source config. It first tries
 * the workspace date of the most recent prior build life with the same build profile, looking for
 * Success and then for Failure. If neither gives a date, it uses one day before the current
 * workspace date. When the users service reports that user data is being recovered for this
 * config, the result is replaced by a date 30 days before the workspace date.
 */
package com.torrotix.ubuild.step.source;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeProcessStatus;
import com.torrotix.ubuild.domain.buildlife.PriorBuildLifeCriteria;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class GetUsersStartDateFactory {
    
    private static final Logger log = Logger.getLogger(GetUsersStartDateFactory.class);
    
    public Date getStartDate(SourceConfig sourceConfig) {
        Date result = null;
        
        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
        BuildLife currentBuildLife = BuildLifeLookup.getCurrent();
        
        BuildLife buildLife = null;
        try {
            BuildProfile buildProfile = sourceConfig.getBuildProfile();

            // First look for a previous successful build life status
            PriorBuildLifeCriteria criteria = new PriorBuildLifeCriteria();
            // The same criteria object is reused. Only the required process status changes for the
            // second lookup.
            criteria.setPriorToBuildLife(currentBuildLife);
            criteria.setRequiredBuildProfile(buildProfile);
            criteria.setRequiredProcessStatus(BuildLifeProcessStatus.Success);
            buildLife = buildLifeFactory.restorePriorMostRecent(criteria);
            // A build life found without a workspace date leaves result null, so the Failure
            // lookup still runs.
            if (buildLife != null) {
                result = buildLife.getActualWorkspaceDate();
            }
            
            // If no success, look for a failure status
            if (result == null) {
                criteria.setRequiredProcessStatus(BuildLifeProcessStatus.Failure);
                buildLife = buildLifeFactory.restorePriorMostRecent(criteria);
                if (buildLife != null) {
                    result = buildLife.getActualWorkspaceDate();
                }
            }
        }
        catch (PersistenceException e) {
            // Wrapped in an unchecked exception so that callers need not declare
            // PersistenceException.
            throw new PersistenceRuntimeException(e);
        }
        
        if (result == null) {
            log.info("No prior build life found. Collecting users for the last day.");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(WorkspaceDate.getDate());
            // Goes back one calendar day from the workspace date, and Calendar.add rolls over
            // month and year boundaries.
            calendar.add(Calendar.DATE, -1);
            result = calendar.getTime();
        }
        
        RepositoryUsersService userService = RepositoryUsersService.getInstance();
        boolean forceFirstTime = userService.isRecoveringUserDataForSourceConfig(sourceConfig);

        // Recovery replaces whatever date was found above, whether that date is earlier or later
        // than 30 days back.
        if (forceFirstTime) {
            // recovering user data for this source config, collect data for the last 30 days
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(WorkspaceDate.getDate());
            int numberOfDays = 30;
            log.warn("Licensing requires recovery of user information for this source "
                    + "configuration. Collecting users for the last " + numberOfDays
                    + " days.");
            calendar.add(Calendar.DATE, -numberOfDays);
            result = calendar.getTime();
        }
        
        return result;
    }
}
