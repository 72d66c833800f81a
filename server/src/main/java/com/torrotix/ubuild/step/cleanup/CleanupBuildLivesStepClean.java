/*
 * Carries out the cleanup lists collected into the shared state, in a fixed order: inactivation,
 * then deleting artifacts and logs, then full deletion, then archiving. Each build life is handled
 * on its own: a failing command is logged and the loop moves on, so one bad build life does not
 * stop the rest. The aborted flag is checked before starting and after each build life. A set flag
 * ends the run and leaves the remaining items untouched.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.command.buildlife.DeleteBuildLifeArtifactsAndLogsCommand;
import com.torrotix.ubuild.command.buildlife.DeleteBuildLifeCommand;
import com.torrotix.ubuild.command.buildlife.InactivateBuildLifeCommand;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import org.apache.log4j.Logger;

class CleanupBuildLivesStepClean
implements Runnable {
    private static Logger log = CleanupBuildLivesStep.log;

    private final CleanupBuildLivesStepSharedState state;

    CleanupBuildLivesStepClean(CleanupBuildLivesStepSharedState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // An abort that arrived during collection skips every list.
        if (state.aborted) {
            return; // ABORT
        }

        log.info("Inactivating " + state.toInactivateList.size() + " build lives.");
        // Each command is given the secure property values from ParameterResolver, fetched once
        // per build life.
        for (BuildLife buildLife : state.toInactivateList) {
            try {
                InactivateBuildLifeCommand command =
                    new InactivateBuildLifeCommand(ParameterResolver.getSecurePropertyValues(), buildLife);
                command.execute();
            }
            catch (Exception e) {
                log.error("Error inactivating build life " + buildLife.getId() + " during cleanup.", e);
            }

            // Checked after the item, so an abort never interrupts a command midway but stops
            // before the next one.
            if (state.aborted) {
                return; // ABORT
            }
        }

        log.info("Inactivating and deleting logs of " + state.toDeleteArtifactAndLogsList.size() + " build lives.");
        for (BuildLife buildLife : state.toDeleteArtifactAndLogsList) {
            try {
                DeleteBuildLifeArtifactsAndLogsCommand command =
                    new DeleteBuildLifeArtifactsAndLogsCommand(ParameterResolver.getSecurePropertyValues(), buildLife);
                command.execute();
            }
            catch (Exception e) {
                log.error("Error Inactivating and deleting logs of build life " + buildLife.getId()
                    + " during cleanup.", e);
            }

            if (state.aborted) {
                return; // ABORT
            }
        }

        log.info("Deleting " + state.toDeleteList.size() + " build lives.");
        for (BuildLife buildLife : state.toDeleteList) {
            try {
                DeleteBuildLifeCommand command =
                    new DeleteBuildLifeCommand(ParameterResolver.getSecurePropertyValues(), buildLife);
                command.execute();
            }
            catch (Exception e) {
                log.error("Error deleting build life " + buildLife.getId() + " during cleanup.", e);
            }

            if (state.aborted) {
                return; // ABORT
            }
        }

        log.info("Archiving " + state.toArchiveList.size() + " build lives.");
        for (BuildLife buildLife : state.toArchiveList) {
            try {
                // Unlike the command-based loops, archiving commits the current unit of work
                // itself after each build life, so archives done before a later failure or abort
                // stay committed.
                buildLife.archive();
                UnitOfWork.getCurrent().commit();
            }
            catch (Exception e) {
                log.error("Error archiving build life " + buildLife.getId() + " during cleanup.", e);
            }

            if (state.aborted) {
                return; // ABORT
            }
        }
    }
}
