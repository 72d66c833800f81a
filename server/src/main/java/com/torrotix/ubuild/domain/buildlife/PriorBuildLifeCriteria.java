/*
 * Holds the filters for finding an earlier build life: which build life to search before, plus a
 * required profile, status, stamp pattern, configuration and process status. It is a mutable
 * holder with plain getters and setters and no logic of its own. How each filter is applied is up
 * to whatever code reads it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.status.Status;

public class PriorBuildLifeCriteria {
    private BuildLife priorToBuildLife;
    private BuildProfile requiredBuildProfile;
    private Status requiredBuildLifeStatus;
    private String requiredStampPattern;
    private BuildConfiguration requiredBuildConfiguration;
    /**
     * Only field with a default, BuildLifeProcessStatus.Any; every other filter starts null.
     */
    private BuildLifeProcessStatus requiredProcessStatus = BuildLifeProcessStatus.Any;
    
    /**
     * Constructor.
     */
    public PriorBuildLifeCriteria() {
        super();
    }

    public BuildLife getPriorToBuildLife() {
        return priorToBuildLife;
    }

    public void setPriorToBuildLife(BuildLife priorToBuildLife) {
        this.priorToBuildLife = priorToBuildLife;
    }
    
    public BuildProfile getRequiredBuildProfile() {
        return requiredBuildProfile;
    }
    public void setRequiredBuildProfile(BuildProfile buildProfile) {
        this.requiredBuildProfile = buildProfile;
    }

    /**
     * The status accessors are named getBuildLifeRequiredStatus and setBuildLifeRequiredStatus,
     * not after the field, so callers must use these names.
     */
    public Status getBuildLifeRequiredStatus() {
        return requiredBuildLifeStatus;
    }
    public void setBuildLifeRequiredStatus(Status requiredStatus) {
        this.requiredBuildLifeStatus = requiredStatus;
    }

    /**
     * Stored as given; no pattern syntax is checked or compiled here.
     */
    public String getRequiredStampPattern() {
        return requiredStampPattern;
    }
    public void setRequiredStampPattern(String requiredStampPattern) {
        this.requiredStampPattern = requiredStampPattern;
    }

    public BuildConfiguration getRequiredBuildConfiguration() {
        return requiredBuildConfiguration;
    }
    public void setRequiredBuildConfiguration(
            BuildConfiguration requiredBuildConfiguration) {
        this.requiredBuildConfiguration = requiredBuildConfiguration;
    }

    public BuildLifeProcessStatus getRequiredProcessStatus() {
        return requiredProcessStatus;
    }
    public void setRequiredProcessStatus(BuildLifeProcessStatus requiredProcessStatus) {
        this.requiredProcessStatus = requiredProcessStatus;
    }
}
