package com.torrotix.ubuild.codestation.client;

import com.torrotix.ubuild.codestation.xml.Dependency;

import org.apache.commons.httpclient.HttpClient;

/**
 * Holds either a uBuild build life or a CodeStation build life. The factories set exactly one of
 * buildLifeId and codestationBuildLifeId, and that choice decides the kind.
 */
public class BuildLife {
    private final String buildLifeId;
    private final String codestationBuildLifeId;

    private final String repositoryId;
    
    // fields for uBuild build life info
    private final String projectId;
    private final String buildConfigId;
    private BuildProcess buildConfig;

    // fields for CodeStation build life info
    private final String codestationProjectId;
    
    
    /**
     * Factory method to create an uBuild build life holder.
     * 
     * @param buildLifeId
     * @param repositoryId
     * @param projectId
     * @param buildConfigId
     * @return
     */
    static BuildLife newBuildLife(String buildLifeId, String repositoryId, String projectId, String buildConfigId) {
        // Only the uBuild fields are set. The CodeStation fields stay null, so isCodestation()
        // returns false.
        return new BuildLife(buildLifeId, null, repositoryId, projectId, buildConfigId, null);
    }
    
    /**
     * Factory method to create a CodeStation build life holder.
     * 
     * @param codestationBuildLifeId
     * @param repositoryId
     * @param codestationProjectId
     * @return
     */
    static BuildLife newCodestationBuildLife(String codestationBuildLifeId, String repositoryId, String codestationProjectId) {
        // Only the CodeStation fields are set. projectId and buildConfigId stay null, and
        // lookupBuildConfig depends on both.
        return new BuildLife(null, codestationBuildLifeId, repositoryId, null, null, codestationProjectId);
    }
    
    /**
     * Factory method to create a build life from a dependency.
     * 
     * @param dependency
     * @return
     */
    static BuildLife fromDependency(Dependency dependency) {
        BuildLife buildLife = null;
        
        // Returns null when the criteria or its build life ID is missing, or when the dependency
        // has neither a project nor a CodeStation project.
        if ((dependency.getCriteria() != null) && (dependency.getCriteria().getBuildLifeId() != null)) {
            // If both are present, the uBuild project takes precedence over the CodeStation
            // project.
            if (dependency.getProject() != null) {
                // The project ID and build config ID must be non-null here, or toString() throws a
                // NullPointerException.
                buildLife = newBuildLife(dependency.getCriteria().getBuildLifeId().toString(),
                        dependency.getProject().getRepositoryId(),
                        dependency.getProject().getProjectId().toString(),
                        dependency.getProject().getBuildConfigId().toString());
            }
            else if (dependency.getCsProject() != null) {
                buildLife = newCodestationBuildLife(dependency.getCriteria().getBuildLifeId().toString(),
                        dependency.getCsProject().getRepositoryId(),
                        dependency.getCsProject().getProjectId().toString());
            }
        }
        
        return buildLife;
    }
    
    /**
     * Constructor.
     */
    private BuildLife(String buildLifeId, String codestationBuildLifeId,
            String repositoryId,
            String projectId, String buildConfigId,
            String codestationProjectId) {
        this.buildLifeId = buildLifeId;
        this.codestationBuildLifeId = codestationBuildLifeId;
        
        this.repositoryId = repositoryId;
        
        this.projectId = projectId;
        this.buildConfigId = buildConfigId;
        
        this.codestationProjectId = codestationProjectId;
    }
    
    
    /**
     * Is the build life from CodeStation?
     * @return
     */
    public boolean isCodestation() {
        // The kind is decided by codestationBuildLifeId alone. repositoryId is set for both kinds.
        return (codestationBuildLifeId != null);
    }

    /**
     * Get the ID.
     * @return
     */
    public String getId() {
        // Prefers the uBuild ID. The factories set only one of the two IDs.
        return (buildLifeId != null) ? buildLifeId : codestationBuildLifeId;
    }
    
    /**
     * Get the repository ID.
     * @return
     */
    public String getRepositoryId() {
        return repositoryId;
    }
    
    /**
     * Query for and return the build config of this build life, with its artifact deliver patterns.
     * @param uri
     * @param credentials
     * @param httpClient
     * @return
     * @throws Exception
     */
    public BuildProcess lookupBuildConfig(final String uri, final AuthenticationCredentials credentials,
            final HttpClient httpClient) throws Exception {
        
        // The result is cached once buildConfig is set. Later calls skip both lookups and ignore
        // their uri, credentials and httpClient.
        if (buildConfig == null)  {
            // first find the build config settings
            BuildProcessLookup lookup = new BuildProcessLookup(uri, credentials, httpClient);
            // Uses the uBuild projectId and buildConfigId, which only newBuildLife sets.
            buildConfig = lookup.findBuildConfig(projectId, buildConfigId);
            
            // next find the artifact deliver patterns
            ArtifactDeliverPatternLookup adpLookup = new ArtifactDeliverPatternLookup(uri, credentials, httpClient);
            ArtifactDeliverPattern[] artifactDeliverPatterns = adpLookup.findArtifactDeliverPatterns(this);
            
            // add the artifact deliver patterns to the build config
            buildConfig.setArtifactDeliverPatterns(artifactDeliverPatterns);
        }
        
        return buildConfig;
    }
    
    
    @Override
    public String toString() {
        // Falls back to Object's identity string when both IDs are null.
        String s = super.toString();
        if (buildLifeId != null) {
            s = "Build Life " + buildLifeId;
        }
        else if (codestationBuildLifeId != null) {
            s = "CodeStation Build Life " + codestationBuildLifeId;
        }
        return s;
    }
}
