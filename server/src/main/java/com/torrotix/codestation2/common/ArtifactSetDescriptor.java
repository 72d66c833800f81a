package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * One artifact set of a build life of a project, optionally narrowed by a filter.
 */
public class ArtifactSetDescriptor {

    /**
     * Names the artifact set within the build life.
     */
    public static class Specifier {
        private final String name;

        public Specifier(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String project;
    private final Long buildLifeId;
    private final Specifier specifier;
    private final ArtifactFilterSpecifier filter;

    public ArtifactSetDescriptor(String project, Long buildLifeId, String setName, ArtifactFilterSpecifier filter) {
        this.project = project;
        this.buildLifeId = buildLifeId;
        this.specifier = new Specifier(setName);
        this.filter = filter;
    }

    public String getProject() {
        return project;
    }

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public Specifier getSpecifier() {
        return specifier;
    }

    /**
     * @return the filter, or null for the whole set.
     */
    public ArtifactFilterSpecifier getFilter() {
        return filter;
    }

    public void addRequestParameters(Map<String, String> parameters) {
        parameters.put("project", project);
        if (buildLifeId != null) {
            parameters.put("buildLife", String.valueOf(buildLifeId));
        }
        parameters.put("artifactSet", specifier.getName());
    }

    /**
     * Adds the filter's include and exclude patterns, one a line.
     */
    public void addMultistringParts(Map<String, String> parts) {
        if (filter != null && filter.getIncludes() != null) {
            parts.put("includes", String.join("\n", filter.getIncludes()));
        }
        if (filter != null && filter.getExcludes() != null) {
            parts.put("excludes", String.join("\n", filter.getExcludes()));
        }
    }
}
