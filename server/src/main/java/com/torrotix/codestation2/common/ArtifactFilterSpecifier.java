package com.torrotix.codestation2.common;

/**
 * File patterns choosing files of an artifact set; null patterns mean all files and no
 * exclusions.
 */
public class ArtifactFilterSpecifier {

    private final String[] includes;
    private final String[] excludes;

    public ArtifactFilterSpecifier(String[] includes, String[] excludes) {
        this.includes = includes == null ? null : includes.clone();
        this.excludes = excludes == null ? null : excludes.clone();
    }

    public String[] getIncludes() {
        return includes == null ? null : includes.clone();
    }

    public String[] getExcludes() {
        return excludes == null ? null : excludes.clone();
    }
}
