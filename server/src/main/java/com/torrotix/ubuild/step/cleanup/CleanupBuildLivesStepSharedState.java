/*
 * Holds what the cleanup build lives step shares: the config, the profile and the process start
 * time, four lists of build lives grouped by cleanup action, and the flags that
 * CleanupBuildLivesStepInit computes.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared state used during a cleanup build lives step.
 */
class CleanupBuildLivesStepSharedState {
    final CleanupConfig cleanupConfig;
    final BuildProfile profile;
    final long processStartMillis;
    
    /**
     * The list references are final, but their contents are filled in after construction.
     */
    final List<BuildLife> toArchiveList = new ArrayList<BuildLife>();
    final List<BuildLife> toInactivateList = new ArrayList<BuildLife>();
    final List<BuildLife> toDeleteArtifactAndLogsList = new ArrayList<BuildLife>();
    final List<BuildLife> toDeleteList = new ArrayList<BuildLife>();   
    
    /**
     * These flags are volatile, so a write by one thread is visible to later reads on another.
     */
    volatile boolean skipInactive;
    volatile boolean skipArchived;
    volatile int shortestExpiration;
    volatile boolean aborted;
    
    CleanupBuildLivesStepSharedState(CleanupConfig cleanupConfig,
            BuildProfile profile,
            long processStartMillis) {
        this.cleanupConfig = cleanupConfig;
        this.profile = profile;
        this.processStartMillis = processStartMillis;
    }
}
