/*
 * Bundles a project's identity (name, project, process, profile and build life ids, version) with
 * its artifact set configs and dependency configs. The arrays are stored and returned as given, so
 * callers share them with this object. getBuildLifeId returns the value passed to setLifeId, and
 * version has a setter but no getter here.
 */
package com.torrotix.ubuild.codestation;

/**
 * Configuration of a project, its artifact sets and dependencies.
 */
public class ProjectConfig {
    
    protected String version = null;
    protected String projectName = null;
    protected Long projectId = null;
    protected Long processId = null;
    protected Long profileId = null;
    protected Long lifeId = null;
    /**
     * Null until setArtifactSetConfigs is called.
     */
    protected ArtifactSetConfig[] artifactConfigs = null;
    protected DependencyConfig[] dependencies = null;
    
    public String getProjectName() {
        return this.projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    
    public Long getProjectId() {
        return this.projectId;
    }
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
    public Long getProcessId() {
        return this.processId;
    }
    public void setProcessId(Long processId) {
        this.processId = processId;
    }
    public Long getProfileId() {
        return this.profileId;
    }
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    public Long getBuildLifeId() {
        return this.lifeId;
    }
    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }
    public ArtifactSetConfig[] getArtifactSetConfigs() {
        return this.artifactConfigs;
    }
    /**
     * Linear scan that returns the first config whose name equals setName, or null if none
     * matches. Both the config array and setName must be non-null, or a NullPointerException
     * results. A config with a null set name never matches.
     */
    public ArtifactSetConfig getArtifactSetConfig(String setName) {
        ArtifactSetConfig config = null;
        for (ArtifactSetConfig artifactConfig : this.artifactConfigs) {
            if (setName.equals(artifactConfig.getSetName())) {
                config = artifactConfig;
                break;
            }
        }
        return config;
    }
    public void setArtifactSetConfigs(ArtifactSetConfig[] artifactConfigs) {
        this.artifactConfigs = artifactConfigs;
    }
    public DependencyConfig[] getDependencyConfigs() {
        return dependencies;
    }
    public void setDependencyConfigs(DependencyConfig[] dependencies) {
        this.dependencies = dependencies;
    }
    public void setVersion(String version) {
        this.version = version;
    }
}
