/*
 * Holds the parsed form of an artifact set lookup: the project and workflow, each given by ID or
 * name, and the sets to look up. The marshaller in this document always passes a non-null list,
 * which may be empty.
 */
package com.torrotix.ubuild.preflight.json;

import com.torrotix.ubuild.preflight.model.ObjectId;

import java.util.List;

/**
 * A request for the delivery patterns of artifact sets of a process.
 */
public class JsonArtifactSetLookupRequest {
    private final ObjectId project;
    private final ObjectId workflow;
    private final List<ObjectId> artifactSets;

    public JsonArtifactSetLookupRequest(ObjectId project, ObjectId workflow, List<ObjectId> artifactSets) {
        this.project = project;
        this.workflow = workflow;
        this.artifactSets = artifactSets;
    }

    public ObjectId getProject() {
        return project;
    }

    public ObjectId getWorkflow() {
        return workflow;
    }

    public List<ObjectId> getArtifactSets() {
        return artifactSets;
    }
}
