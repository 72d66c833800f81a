/*
 * Decides, for each build life of the profile, whether cleanup should touch it and which action to
 * take, filling the four lists of the shared state that the clean phase later works through. It
 * first builds keep sets: the most recent build lives up to the base minimum, the inactive ones up
 * to the deactive minimum, and per status the latest assigned up to that status's minimum. Each
 * build life then passes a chain of filters: skip flags, the shortest-expiration date, the keep
 * sets, running workflows and active consumers. Survivors get a cleanup type from the age and
 * status expirations, and that type picks the list. Persistence failures are rethrown unchecked
 * for the step to wrap.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class CleanupBuildLivesStepCollect
implements Runnable {
    private static Logger log = CleanupBuildLivesStep.log;
    private static final long MILLIS_PER_DAY = CleanupBuildLivesStep.MILLIS_PER_DAY;

    private final CleanupBuildLivesStepSharedState state;

    CleanupBuildLivesStepCollect(CleanupBuildLivesStepSharedState state) {
        this.state = state;
    }

    @Override
    public void run() {
        try {
            final boolean logDebugEnabled = log.isDebugEnabled();

            // figure out which build lives should be kept; store in a set for fast retrieval

            // these always get kept
            Set<BuildLife> baseKeepSet = getBaseKeepBuildLifeSet();

            // Stays null when inactive build lives are skipped anyway; isProtectedByKeepCounts
            // accepts the null.
            Set<BuildLife> inactiveKeepSet = null;
            if (!state.skipInactive) {
                // these are kept due to the inactive minimum count
                inactiveKeepSet = getInactiveBuildLifeKeepSet();
            }

            // these are kept due to the configured status minimums
            Map<Status, Set<BuildLife>> status2MinKeepSet = getStatusBuildLifeKeepSetMap();

            // Per-status counts are written only when debug logging is enabled; a status mapped to
            // null counts as zero.
            if (log.isDebugEnabled()) {
                // log the number keep by each status
                for (Status status : status2MinKeepSet.keySet()) {
                    Set<BuildLife> statusBuildLivesKept = status2MinKeepSet.get(status);
                    int statusKeepNum = statusBuildLivesKept == null
                        ? 0
                        : statusBuildLivesKept.size();
                    log.info("Cleanup Keep # for " + status.getName() + ": " + statusKeepNum);
                }
            }

            // Anything started after this date is kept no matter what. Example: with
            // shortestExpiration 7, the date lies 7 × 86,400,000 = 604,800,000 ms before the
            // process start.
            long safeDateMillis = state.processStartMillis - (state.shortestExpiration * MILLIS_PER_DAY);
            Date safeDate = new Date(safeDateMillis);

            log.debug("Cleanup State:"
                + "\n\tMinimum Keep Date = " + safeDate
                + "\n\tSkipping Inactive = " + state.skipInactive
                + "\n\tSkipping Archived = " + state.skipArchived);

            BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
            BuildLife[] buildLifeArray = blFactory.restoreAllForProfile(state.profile);
            // Arrays.asList is backed by the array, so this reverses buildLifeArray itself and the
            // loop visits it in the opposite order to what the factory returned.
            Collections.reverse(Arrays.asList(buildLifeArray));

            buildLifeIter: for (BuildLife currentBL : buildLifeArray) {
                // check skip conditions
                if ((state.skipInactive && currentBL.isInactive())
                || (state.skipArchived && currentBL.isArchived())) {
                    continue buildLifeIter;
                }

                /*
                 * Check to see if the build is protected by the minimum
                 * per status
                 */
                boolean save = isProtectedByKeepCounts(
                    currentBL,
                    baseKeepSet,
                    inactiveKeepSet,
                    status2MinKeepSet);
                // A build life started after safeDate is kept even when the keep counts would not
                // protect it; the protection computed above only decides for older ones.
                if (safeDate.before(currentBL.getStartDate())) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It is newer than the minimum expiration date.");
                    }
                    continue buildLifeIter;
                }
                if (save) {
                    continue buildLifeIter;
                }

                /*
                 * Check if there is a running workflow. If so, this is not
                 * cleaned up.
                 */
                if (this.checkBuildLifeForRunningWorkflow(currentBL)) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It has a workflow that is running.");
                    }
                    continue buildLifeIter;
                }

                /*
                 * need to check to see if there are any build that consume
                 * this build life and are active If so, this is not cleaned
                 * up.
                 */
                Handle[] activeParents = blFactory.restoreAllActiveParentsForBuildLife(currentBL);
                // Any active build life that consumes this one blocks every kind of cleanup, not
                // only deletion.
                if (activeParents.length > 0) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It is in use by one or more active build lives.");
                    }
                    continue buildLifeIter;
                }

                /*
                 * Check to see what the cleanup type should be based on the
                 * status time and the expiration time
                 */
                CleanupConfig.StatusCleanupType cleanupType = computeTimeBasedCleanupType(currentBL);
                // A null type means the expiration rules keep this build life, and it is added to
                // no list.
                log.info("Cleanup type for build " + currentBL.getId() + " is " + cleanupType);

                /* perform the cleanup */
                if (cleanupType != null) {
                    // Archiving only applies to a build life that is active and not yet archived.
                    if (CleanupConfig.CLEANUP_ARCHIVE.equals(cleanupType)) {
                        if (currentBL.isArchived() || !currentBL.isActive()) {
                            continue buildLifeIter;
                        }

                        state.toArchiveList.add(currentBL);
                        continue buildLifeIter;
                    }
                    else if (CleanupConfig.CLEANUP_DELETE.equals(cleanupType)) {
                        // Deletion also needs no parents at all; unlike the active-parent check
                        // above, inactive consumers block it too, and the build life then goes
                        // into no list.
                        Handle[] parentBuildLives = blFactory.restoreAllParentsForBuildLife(currentBL);
                        if (parentBuildLives.length > 0) {
                            if (logDebugEnabled) {
                                logBuildLifeSkip(currentBL, "It is in use by one or more inactive build lives.");
                            }
                            continue buildLifeIter;
                        }

                        state.toDeleteList.add(currentBL);
                        continue buildLifeIter;
                    }
                    else if (CleanupConfig.CLEANUP_INACTIVATE.equals(cleanupType)) {
                        // Inactivation is still queued for an archived build life and for any
                        // active one; only one that is neither active nor archived is left out.
                        if (!currentBL.isActive() && !currentBL.isArchived()) {
                            continue buildLifeIter;
                        }

                        state.toInactivateList.add(currentBL);
                        continue buildLifeIter;
                    }
                    else if (CleanupConfig.CLEANUP_DEACTIVATE_AND_DELETE_LOGS.equals(cleanupType)) {
                        // Same rule as inactivation: an inactive, unarchived build life gets
                        // nothing more.
                        if (!currentBL.isActive() && !currentBL.isArchived()) {
                            continue buildLifeIter;
                        }
                        state.toDeleteArtifactAndLogsList.add(currentBL);
                        continue buildLifeIter;
                    }
                }
            }
        }
        catch (PersistenceException e) {
            // Wrapped unchecked because run cannot throw checked exceptions; the step turns it
            // into a StepExecutionException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tells whether a keep set protects the build life, checking the base set, then the inactive
     * set for inactive build lives, then each distinct status the build life carries. A status
     * absent from the map was not known when the map was built, and the build life is kept rather
     * than judged by unknown rules. Example: with statuses A, B, A after reversal, A and B are
     * checked once each, and if A's set holds it, true is returned before B is looked at.
     */
    private boolean isProtectedByKeepCounts(BuildLife buildLife,
            Set<BuildLife> baseKeepSet,
            Set<BuildLife> inactiveKeepSet,
            Map<Status, Set<BuildLife>> status2MinKeepSet)
    throws PersistenceException {
        boolean logDebugEnabled = log.isDebugEnabled();

        if (baseKeepSet.contains(buildLife)) {
            if (logDebugEnabled) {
                logBuildLifeSkip(buildLife, "It is within the base minimum count.");
            }
            return true;
        }

        if (buildLife.isInactive()) {
            if (inactiveKeepSet != null
            && inactiveKeepSet.contains(buildLife)) {
                if (logDebugEnabled) {
                    logBuildLifeSkip(buildLife, "It is within the inactive minimum count.");
                }
                return true;
            }
        }

        BuildLifeStatus[] blStatusArray = buildLife.getStatusArray();
        Collections.reverse(Arrays.asList(blStatusArray));

        Set<Status> processedStatuses = new HashSet<Status>();
        for (BuildLifeStatus buildLifeStatus : blStatusArray) {
            Status status = buildLifeStatus.getStatus();
            // A status assigned more than once is judged only at its first occurrence in the
            // reversed array.
            if (processedStatuses.contains(status)) {
                continue;
            }
            processedStatuses.add(status);

            Set<BuildLife> keepSet = status2MinKeepSet.get(status);
            if ((keepSet != null) && keepSet.contains(buildLife)) {
                if (logDebugEnabled) {
                    logBuildLifeSkip(buildLife,
                        "It is within the minimum latest assigned count for status '%s'.",
                        status.getName());
                }
                return true;
            }

            /*
             * It was in the current status when cleanup started but now it is
             * assigned to an unknown status so save it
             */
            if (!status2MinKeepSet.keySet().contains(status)) {
                if (logDebugEnabled) {
                    logBuildLifeSkip(buildLife, "It has a unknown status '%s'", status.getName());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the cleanup type the build life has earned by age, or null to keep it. The base type
     * is the starting point. Each status whose expiration has passed can raise it, as can the
     * deactive type for an inactive build life, always to the greater by isGreaterThan. Any status
     * assigned more recently than its own expiration keeps the whole build life. Example: base 30
     * days, build life 10 days old: 10 × 86,400,000 < 30 × 86,400,000, so null.
     */
    private CleanupConfig.StatusCleanupType computeTimeBasedCleanupType(BuildLife buildLife) {
        final boolean logDebugEnabled = log.isDebugEnabled();

        boolean shouldCleanup = true;
        CleanupConfig.StatusCleanupType cleanupType = null;

        // check the base date
        long startMillis = buildLife.getStartDate().getTime();
        // Both ages run from the start date to the process start, so base and deactive expirations
        // are compared against the same age.
        long baseAgeMillis = (state.processStartMillis - startMillis);
        int baseMaxAge = state.cleanupConfig.getBaseExpiration();
        long deactiveAgeMillis = (state.processStartMillis - startMillis);
        int deactiveMaxAge = state.cleanupConfig.getDeactiveExpiration();

        // if the build is younger than the expiration, save it
        if (baseAgeMillis < MILLIS_PER_DAY * baseMaxAge) {
            if (logDebugEnabled) {
                logBuildLifeSkip(buildLife, "It is kept by Base Expiration. The build life is %s old.",
                    timeAgoString(baseAgeMillis));
            }
            return null;
        }

        // if the build is younger than the expiration, save it
        if (buildLife.isInactive() && (deactiveAgeMillis < MILLIS_PER_DAY * deactiveMaxAge)) {
            if (logDebugEnabled) {
                logBuildLifeSkip(buildLife, "It is kept by Deactive Expiration. The build life is %s old.",
                    timeAgoString(baseAgeMillis));
            }
            return null;
        }

        /*
         * only called if the build meets the expiration requirement
         * determine the base cleanup method
         */
        cleanupType = state.cleanupConfig.getBaseCleanupType();

        /*
         * if there is a status on the build lives and its age is less than
         * the expiration value set on the status the build is left alone
         * else they are not affected
         */
        if (shouldCleanup) {
            BuildLifeStatus[] blStatusArray = buildLife.getStatusArray();
            Collections.reverse(Arrays.asList(blStatusArray));

            statusCheck:
            for (BuildLifeStatus buildLifeStatus : blStatusArray) {
                Status status = buildLifeStatus.getStatus();
                Date statusAssigned = buildLifeStatus.getDateAssigned();

                long statusAgeMillis = state.processStartMillis - statusAssigned.getTime();
                int statusExpDays = state.cleanupConfig.getStatusExpiration(status);

                long statusExpMillis = MILLIS_PER_DAY * statusExpDays;

                // Example: a status with a 14-day expiration assigned 20 days before the process
                // start has passed it, so its cleanup type competes with the current one.
                if (statusAgeMillis >= statusExpMillis) {
                    CleanupConfig.StatusCleanupType statusCleanupType = state.cleanupConfig.getStatusCleanupType(status);
                    if (statusCleanupType.isGreaterThan(cleanupType)) {
                        cleanupType = statusCleanupType;
                    }
                }
                else {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(buildLife, "It is kept by status %s. The status was assigned %s ago.",
                            status.getName(),
                            timeAgoString(statusAgeMillis));
                    }
                    // One unexpired status is enough to keep the build life, so the remaining
                    // statuses are not examined.
                    shouldCleanup = false;
                    break statusCheck;
                }
            }

            // An inactive build life that reaches this point is at least as old as the deactive
            // expiration, so the deactive cleanup type can raise the result.
            if (buildLife.isInactive()) {
                int deactiveExpDays = state.cleanupConfig.getDeactiveExpiration();
                long deactiveExpMillis = MILLIS_PER_DAY * deactiveExpDays;

                if (deactiveAgeMillis >= deactiveExpMillis) {
                    CleanupConfig.StatusCleanupType deactiveCleanupType = state.cleanupConfig.getDeactiveCleanupType();
                    if (deactiveCleanupType.isGreaterThan(cleanupType)) {
                        cleanupType = deactiveCleanupType;
                    }
                }
            }
        }

        if (shouldCleanup) {
            return cleanupType;
        }
        else {
            return null;
        }
    }

    /**
     * Build lives in this set are protected regardless of age; a HashSet keeps each lookup in the
     * main loop constant time.
     */
    private Set<BuildLife> getBaseKeepBuildLifeSet()
    throws PersistenceException {
        BuildLife[] keepers = BuildLifeFactory.getInstance().restoreAllRecentForProfileAndStatus(
            state.profile,
            null,
            state.cleanupConfig.getBaseMinKeep());
        return new HashSet<BuildLife>(Arrays.asList(keepers));
    }

    /**
     * Only consulted for inactive build lives, and only built when they are not skipped.
     */
    private Set<BuildLife> getInactiveBuildLifeKeepSet()
    throws PersistenceException {
        BuildLife[] keepers = BuildLifeFactory.getInstance().restoreAllInactiveForProfile(
            state.profile,
            state.cleanupConfig.getDeactiveMinKeep());
        return new HashSet<BuildLife>(Arrays.asList(keepers));
    }

    /**
     * Builds one entry per status known to StatusFactory, holding the latest build lives by
     * assignment date up to that status's minimum keep. Statuses with no keepers still get an
     * empty set, which isProtectedByKeepCounts relies on to tell known from unknown statuses.
     */
    private Map<Status, Set<BuildLife>> getStatusBuildLifeKeepSetMap()
    throws PersistenceException {
        Map<Status, Set<BuildLife>> status2MinKeepSet = new HashMap<Status, Set<BuildLife>>();

        BuildLifeFactory blFact = BuildLifeFactory.getInstance();
        for (Status status : StatusFactory.getInstance().restoreAll()) {
            int minKeep = state.cleanupConfig.getStatusMinKeep(status);

            BuildLife[] keepers = blFact.restoreAllRecentForProfileAndStatusByDateAssigned(
                state.profile,
                status,
                minKeep);

            if (log.isDebugEnabled()) {
                for (BuildLife keeper : keepers) {
                    log.info("Keeping build " + keeper.getId() + " for status " + status.getName());
                }
            }

            status2MinKeepSet.put(status, new HashSet<BuildLife>(Arrays.asList(keepers)));
        }

        return status2MinKeepSet;
    }

    /**
     * A workflow with no status is treated as still running, as is any whose status is not done;
     * the first such workflow returns true.
     */
    private boolean checkBuildLifeForRunningWorkflow(BuildLife buildLife)
    throws PersistenceException {
        WorkflowCase[] workflows = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
        for (WorkflowCase workflow : workflows) {
            if (workflow.getStatus() == null || !workflow.getStatus().isDone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reason is a String.format pattern, so a literal percent sign in it must be written as
     * %%.
     */
    private void logBuildLifeSkip(BuildLife buildLife, String reasonFormat, Object...params) {
        log.info("Skipping build life " + buildLife.getId() + ". " + String.format(reasonFormat, params));
    }

    /**
     * Floors to whole hours, then splits into days and leftover hours. Example: 90,000,000 ms is
     * 25 hours, shown as "1 days 1 hours".
     */
    private String timeAgoString(long millis) {
        long ageTotalHours = (long) Math.floor(millis / CleanupBuildLivesStep.MILLIS_PER_HOUR);
        long currentAgeDays = (long) Math.floor(ageTotalHours / 24);
        long currentAgeHours = ageTotalHours % 24;

        return currentAgeDays + " days " + currentAgeHours + " hours";
    }
}
