package com.torrotix.ubuild.codestation.client;

/**
 * Which files go into an artifact set: those under a base directory matching the include
 * patterns and none of the exclude patterns.
 */
public class ArtifactDeliverPattern {
    private final String artifactSet;
    private final String baseDirectory;
    private final String[] includes;
    private final String[] excludes;

    ArtifactDeliverPattern(String artifactSet, String baseDirectory, String[] includes, String[] excludes) {
        this.artifactSet = artifactSet;
        this.baseDirectory = baseDirectory;
        this.includes = includes;
        this.excludes = excludes;
    }

    public String getArtifactSet() {
        return artifactSet;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public String[] getIncludes() {
        return includes;
    }

    public String[] getExcludes() {
        return excludes;
    }
}
