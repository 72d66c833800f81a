package com.torrotix.codestation2.domain.project;

import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;

/**
 * Exposes build-profile dependencies together with the conflict strategy that applies to them.
 */
public interface WithAnthillDependencies {
    /**
     * Get the conflict strategy
     * 
     * @return the conflict strategy
     */
    BuildProfile.ConflictStratEnum getDependencyConflictStrategy();

    /**
     * 
     * @return all dependencies
     */
    public Dependency[] getDependencyArray();

}
