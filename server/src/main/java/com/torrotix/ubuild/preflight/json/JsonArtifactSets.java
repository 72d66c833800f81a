/*
 * Carries the artifact sets found for a lookup to JsonArtifactSetsMarshaller, which writes each
 * set's ID, name, base and patterns.
 */
package com.torrotix.ubuild.preflight.json;

import com.torrotix.ubuild.preflight.model.ArtifactSet;

import java.util.List;

/**
 * The artifact sets found for a lookup request.
 */
public class JsonArtifactSets {
    private final List<ArtifactSet> artifactSets;

    public JsonArtifactSets(List<ArtifactSet> artifactSets) {
        this.artifactSets = artifactSets;
    }

    public List<ArtifactSet> getArtifactSets() {
        return artifactSets;
    }
}
