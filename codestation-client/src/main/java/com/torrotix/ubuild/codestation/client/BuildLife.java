/*
 * Holds the identity of one build life in one of two shapes. A regular build life has buildLifeId
 * with project and process IDs; a CodeStation build life has codestationBuildLifeId with a
 * CodeStation project ID. Both shapes carry a repository ID and may carry a conflict message. The
 * package-private factories fill one shape and leave the other's fields null, and isCodestation,
 * getId and toString choose the shape by which ID is set. lookupBuildProcess uses the shared
 * client to build the process on first use.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.ubuild.codestation.xml.Dependency;

public class BuildLife {
    private final CodestationClient client;

    private final String buildLifeId; 
    
    private final String codestationBuildLifeId;
    
    private final String repoId;
    
    private final String projectId;

    private final String processId;
    
    private final String codestationProjectId;
    
    /**
     * Cache for lookupBuildProcess; it stays null until the first call succeeds.
     */
    private BuildProcess buildProcess;
    
    /**
     * Only the six-argument newBuildLife sets this; every other factory passes null.
     */
    private String dependencyConflictMsg;
    
    static BuildLife newBuildLife(CodestationClient client, String buildLifeId, String repoId, String projectId, String processId) {
        return new BuildLife(client, buildLifeId, null, repoId, projectId, processId, null, null);
    }

    static BuildLife newBuildLife(CodestationClient client, String buildLifeId, String repoId, String projectId, String processId, String dependencyConflictMsg) {
        return new BuildLife(client, buildLifeId, null, repoId, projectId, processId, null, dependencyConflictMsg);
    }
    
    static BuildLife newCodestationBuildLife(CodestationClient client, String codestationBuildLifeId, String repoId, String codestationProjectId) {
        return new BuildLife(client, null, codestationBuildLifeId, repoId, null, null, codestationProjectId, null);
    }
    
    /**
     * Returns null when the criteria or their build life ID are missing, or when neither a project
     * nor a CodeStation project is named. The repository ID comes from the dependency itself,
     * without a server call.
     */
    static BuildLife fromDependency(CodestationClient client, Dependency dependency) {
        BuildLife buildLife = null;

        // Dependency specifies the build life ID to use
        if (dependency.getCriteria() != null && dependency.getCriteria().getBuildLifeId() != null) {
            
            // A regular project wins when both project kinds are set.
            if (dependency.getProject() != null) {
                // The project ID and process ID are converted with toString, so both must be
                // non-null once a project is given.
                buildLife = BuildLife.newBuildLife(client, 
                        dependency.getCriteria().getBuildLifeId().toString(), 
                        dependency.getProject().getRepositoryId(), 
                        dependency.getProject().getProjectId().toString(), 
                        dependency.getProject().getProcessId().toString());

            } else if (dependency.getCsProject() != null) {
                buildLife = BuildLife.newCodestationBuildLife(client, 
                        dependency.getCriteria().getBuildLifeId().toString(), 
                        dependency.getCsProject().getRepositoryId(), 
                        dependency.getCsProject().getProjectId().toString());
            }
        }

        return buildLife;
    }
    
    private BuildLife(CodestationClient client, String buildLifeId, String codestationBuildLifeId, String repoId, 
            String projectId, String processId, String codestationProjectId, String dependencyConflictMsg) {
        this.client = client;
        this.buildLifeId = buildLifeId;
        this.codestationBuildLifeId = codestationBuildLifeId;
        this.repoId = repoId;
        this.projectId = projectId;
        this.processId = processId;
        this.codestationProjectId = codestationProjectId;
        this.dependencyConflictMsg = dependencyConflictMsg;
    }
    
    public boolean isCodestation() {
        // Only the CodeStation ID decides the shape, so build lives made by newBuildLife report
        // false.
        return codestationBuildLifeId != null;
    }

    public String getId() {
        // Takes the regular ID first, then the CodeStation ID; with build life 42 in the regular
        // shape this returns "42".
        return buildLifeId != null ? buildLifeId : codestationBuildLifeId;   
    }
    
    public String getRepositoryId() {
        return repoId;
    }
    
    /**
     * Both lookups run only while buildProcess is null. After that, the same instance is returned
     * with no further requests. A CodeStation build life has no process (projectId and processId
     * are null): it gets an empty one, with the patterns of its artifact sets.
     */
    public BuildProcess lookupBuildProcess() throws Exception {
        if (buildProcess == null) {
            BuildProcessLookup lookup = new BuildProcessLookup(client);
            // The pattern lookup below receives this object, so it runs for both shapes, after the
            // process exists.
            buildProcess = isCodestation() ? new BuildProcess(null, null, null) : lookup.findBuildProcess(projectId, processId);
            
            ArtifactDeliverPatternLookup adpLookup = new ArtifactDeliverPatternLookup(client);
            ArtifactDeliverPattern[] artifactDeliverPatterns = adpLookup.findArtifactDeliverPatterns(this);
            buildProcess.setArtifactDeliverPatterns(artifactDeliverPatterns);
        }
        
        return buildProcess;
    }
    
    @Override
    public String toString() {
        // Keeps Object's default text only when neither ID is set.
        String s = super.toString();
        
        if (buildLifeId != null) {
            s = "Build Life " + buildLifeId;
        }
        else if (codestationBuildLifeId != null) {
            s = "CodeStation Build Life " + codestationBuildLifeId;
        }
        
        return s;
    }
    
    public String getDependencyConflictMsg()
    {
        return dependencyConflictMsg;
    }
}
