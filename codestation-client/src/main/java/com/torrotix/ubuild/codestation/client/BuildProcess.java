package com.torrotix.ubuild.codestation.client;

/**
 * A build process of a project on the server, with the patterns that say which files its build
 * lives publish into which artifact sets.
 */
public class BuildProcess {
    private final String projectId;
    private final String processId;
    private ArtifactDeliverPattern[] artifactDeliverPatterns;

    BuildProcess(String projectId, String processId, ArtifactDeliverPattern[] artifactDeliverPatterns) {
        this.projectId = projectId;
        this.processId = processId;
        this.artifactDeliverPatterns = artifactDeliverPatterns;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProcessId() {
        return processId;
    }

    public ArtifactDeliverPattern[] getArtifactDeliverPatterns() {
        return artifactDeliverPatterns;
    }

    /**
     * Replaces the process's own patterns with those resolved for one build life.
     */
    void setArtifactDeliverPatterns(ArtifactDeliverPattern[] artifactDeliverPatterns) {
        this.artifactDeliverPatterns = artifactDeliverPatterns;
    }
}
