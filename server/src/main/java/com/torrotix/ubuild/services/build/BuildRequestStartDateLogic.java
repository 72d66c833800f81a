package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildConfigurationCriteria;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.logging.LoggerInterface;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Determines the start date for fetching build requests when pre-processing
 */
class BuildRequestStartDateLogic {
    static final Logger log = Logger.getLogger(BuildRequestStartDateLogic.class);

    /**
     * Forced requests count back from their own workspace date. Others take the actual workspace
     * date of an earlier build life, or null when none is found or the lookup fails.
     */
    Date determineStartDate(BuildRequest request, LoggerInterface streamLog) {
        // If the build was forced, there's no need to scan back further than 
        // the quiet period interval from the workspace date of the request. 
        return request.isForced() ? determineStartDateForForcedBuild(request,
                streamLog) : determineStartDateForNonForcedBuild(request,
                streamLog);
    }

    /**
     * Determine the start date for a build request that is not forced.
     * 
     * @param streamLog
     *            Logger for writing messages back to the jobtrace
     * 
     * @return the start {@link Date}, or null if none was found
     */
    private Date determineStartDateForNonForcedBuild(BuildRequest request,
            LoggerInterface streamLog) {

        // Are we dealing with a schedule request or not
        return RequestSourceEnum.Scheduled.equals(request.getRequestSource()) 
                ? determineStartDateForScheduledRequest(request, streamLog)
                : determineStartDateForNonScheduledRequest(request, streamLog);
    }

    /**
     * For a forced build, only review builds *after* the statically configured
     * Quiet Period value
     * 
     * @param streamLog
     *            Destination for creating log messages
     * @return The appropriate start {@link Date}
     */
    private Date determineStartDateForForcedBuild(BuildRequest request,
            LoggerInterface streamLog) {

        // Example: a workspace date of 12:00:00 and a quiet period of 300000 ms give 11:55:00. The
        // request needs a build profile with a project, template and pre-process config, or a
        // NullPointerException is thrown. This path never returns null and does not catch
        // failures.
        long startDateMilis;

        // Grab the build profile associated with this build request
        BuildProfile profile = request.getBuildProfile();

        // Grab the pre-processing config associated with this template
        Project project = profile.getProject();
        ProjectTemplate template = project.getTemplate();
        PreProcessConfig config = template.getPreProcessConfig();
        
        // Get the Quiet Period from the resolved template meta-data
        long quietPeriodMiliSecs = config
                .getResolvedQuietPeriodMillis(request);

        // Build request workspace date
        startDateMilis = request.getWorkspaceDate().getTime();

        // start = workspace date - quiet period
        startDateMilis -= quietPeriodMiliSecs;

        // Convert to a useful object
        Date startDate = new Date(startDateMilis);

        // And pass that back to the caller
        return startDate;
    }

    /**
     * Looks for the latest build life with the same non-revision properties and build
     * configuration as the request.
     */
    private Date determineStartDateForScheduledRequest(BuildRequest request,
            LoggerInterface log) {

        Date startDate = null;

        // Preload the search property set for the build life search
        Properties searchProps = new Properties();
        // This loop sits outside the try, so failures while reading properties reach the caller
        // instead of being logged.
        String[] propertyNames = request.getPropertyNames();
        for (String propName : propertyNames) {
            // skip properties with the word revision in their name
            if (!propName.toLowerCase().contains("revision")) {
                PropertyValue propValue = request.getPropertyValue(propName);
                // Properties rejects null values, so a property whose value is null throws
                // NullPointerException here.
                searchProps.setProperty(propName, propValue.getValue());
            }
        }

        try {

            // Grab build configuration associated with this request
            BuildConfiguration buildConfig = request.getBuildConfiguration();

            BuildConfigurationCriteria buildConfigCriteria =
                    BuildConfigurationCriteria.equals(buildConfig);

            // Search for the most recent BuildLife matching the properties
            // and the buildConfig criteria
            BuildLife buildLife = BuildLifeFactory.getInstance()
                    .restoreMostRecentForProfileAndProperties(
                            request.getBuildProfile(),
                            searchProps, buildConfigCriteria);

            if (buildLife != null) {
                startDate = buildLife.getActualWorkspaceDate();
                log.logMessage("Setting quiet period start date to "
                        + startDate
                        + " from the latest build life.");
                // The job trace log gets the user-facing message. The class logger records only
                // the build life id, at debug level.
                BuildRequestStartDateLogic.log
                        .debug("Found most recent buildlife: "
                                + buildLife.getId());
            }
            else {
                log.logMessage("No quiet period start date because there is no latest build life.");
            }
        }
        catch (Exception e) {
            // Any lookup failure goes to the job trace log and is not rethrown, so null is
            // returned.
            log.logMessage("Error looking up latest build life with properties for start date: "
                    + e.toString());
        }

        // And return the result configured above to the caller
        return startDate;
    }

    /**
     * For non-scheduled builds. There are two possible algorithms supported.
     * One looks for a build life with specific stamps or labels, the other
     * for the most recent build life.
     */
    private Date determineStartDateForNonScheduledRequest(
            BuildRequest request, LoggerInterface log) {

        // Grab the pre-processing config associated with this template
        Project project = request.getProject();
        // Here the project comes from the request, whereas the forced path takes it from the build
        // profile.
        ProjectTemplate template = project.getTemplate();
        
        // Are we looking for a specific buildlife boundary or the most recent one
        return isQuietPeriodLookingForASpecificBuildLife(
                template.getPreProcessConfig())?
                determineStartDateFromLatestBuildLifeWithStampsOrLabels(
                        request, log):
                determineStartDateFromLatestBuildLife(
                        request.getBuildProfile(), log,
                        request.getBuildConfiguration());
    }

    /**
     * Returns whether or not to use the most recent build life or to look for a
     * specific status.
     * 
     * @param preProcessConfig
     *            The {@link PreProcessConfig} associated with the current
     *            request's project template
     * @return true if we're look for a specific BuildLife status. Otherwise
     *         false.
     */
    private boolean isQuietPeriodLookingForASpecificBuildLife(
            PreProcessConfig preProcessConfig) {

        // Are we looking for a specific BuildLife boundary?
        boolean specificBuildLifeRequired = false;
        // True selects the stamp and label search. False selects the plain most recent build life.
        specificBuildLifeRequired =
                preProcessConfig.isQuietPeriodLookingForASpecificBuildLife();

        // And return result to the caller
        return specificBuildLifeRequired;
    }

    /**
     * Obtains the buildlife based on the build config and profile.
     */
    private Date determineStartDateFromLatestBuildLife(
            BuildProfile buildProfile, LoggerInterface log,
            BuildConfiguration buildConfig) {

        // Same search as the scheduled path but without property matching. Failures are logged and
        // give null.
        Date startDate = null;

        try {

            BuildConfigurationCriteria buildConfigCriteria =
                    BuildConfigurationCriteria.equals(buildConfig);

            // Search for the most recent BuildLife with the buildConfig
            // criteria
            BuildLife buildLife = BuildLifeFactory.getInstance()
                    .restoreMostRecentForProfile(
                            buildProfile, buildConfigCriteria);

            if (buildLife != null) {

                // Grab BuildLife's associated workspace date. This is the date
                // we'll eventually use to do our change log search
                startDate = buildLife.getActualWorkspaceDate();

                log.logMessage("Setting quiet period start date to "
                        + startDate
                        + " from the latest build life.");
                BuildRequestStartDateLogic.log
                        .debug("Found most recent buildlife: "
                                + buildLife.getId());
            }
            else {
                log.logMessage("No quiet period start date because there is no latest build life.");
            }
        }
        catch (Exception e) {
            log.logMessage("Error looking up latest build life for start date: "
                    + e.toString());
        }

        // And return the result configured above to the caller
        return startDate;
    }

    /**
     * Uses the stamps and labels to find the latest buildlife.
     */
    private Date determineStartDateFromLatestBuildLifeWithStampsOrLabels(
            BuildRequest request, LoggerInterface log) {

        Date startDate = null;

        try {

            // Grab build profile, template and config associated with this
            // request
            BuildProfile buildProfile = request.getBuildProfile();
            Project project = request.getProject();
            BuildConfiguration buildConfig = request.getBuildConfiguration();
            ProjectTemplate template = project.getTemplate();
            // The stamps and labels used in the search are resolved from this config against the
            // request.
            PreProcessConfig config = template.getPreProcessConfig();

            // Grab list of stamps and labels from the passed in request
            String [] stamps = config.getResolvedStampValues(request);
            String [] labels = config.getResolvedLabelValues(request);
            
            // The search below passes null as the status and is narrowed by the resolved stamps,
            // labels and build configuration.
            BuildConfigurationCriteria buildConfigCriteria =
                    BuildConfigurationCriteria.equals(buildConfig);

            // Search for the 'last' completed BuildLife with new buildConfig
            // criteria
            BuildLife buildLife =
                    BuildLifeFactory.getInstance()
                    .restoreMostRecentCompletedForStatusStampsAndLabels(
                    			buildProfile, null,
                            stamps, labels, log, buildConfigCriteria);

            // As in the other lookups, the start date is the actual workspace date of the build
            // life found.
            if (buildLife != null) {
                startDate = buildLife.getActualWorkspaceDate();
                log.logMessage("Setting quiet period start date to "
                        + startDate
                        + " from the latest build life with criteria.");
                BuildRequestStartDateLogic.log
                        .debug("Found most recent buildlife: "
                                + buildLife.getId());
            }
            else {
                log.logMessage("No quiet period start date because there is no latest build life.");
            }
        }
        catch (Exception e) {
            log.logMessage("Error looking up latest build life by criteria for start date: "
                    + e.toString());
        }

        // And return the result configured above to the caller
        return startDate;
    }
}
