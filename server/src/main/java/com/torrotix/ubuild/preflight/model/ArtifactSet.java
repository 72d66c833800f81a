package com.torrotix.ubuild.preflight.model;

/**
 * An artifact set of a process, with the paths that deliver it.
 */
public final class ArtifactSet {
    private final long id;
    private final String name;
    private final PathSet pathSet;

    public ArtifactSet(long id, String name, PathSet pathSet) {
        this.id = id;
        this.name = name;
        this.pathSet = pathSet;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PathSet getPathSet() {
        return pathSet;
    }
}
