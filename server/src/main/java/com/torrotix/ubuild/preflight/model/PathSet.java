/*
 * Groups an offset with include and exclude patterns into one value, which
 * JsonArtifactSetsMarshaller writes out as base, includes and excludes.
 */
package com.torrotix.ubuild.preflight.model;

import java.util.Collections;
import java.util.List;

/**
 * The files under an offset that match an include pattern and no exclude pattern.
 */
public final class PathSet {
    private final PathOffset offset;
    private final List<PathPattern> includes;
    private final List<PathPattern> excludes;

    public PathSet(PathOffset offset, List<PathPattern> includes, List<PathPattern> excludes) {
        this.offset = offset;
        // The lists are wrapped, not copied, so later changes to the caller's lists show through.
        // A null list throws NullPointerException.
        this.includes = Collections.unmodifiableList(includes);
        this.excludes = Collections.unmodifiableList(excludes);
    }

    public PathOffset getOffset() {
        return offset;
    }

    public List<PathPattern> getIncludes() {
        return includes;
    }

    public List<PathPattern> getExcludes() {
        return excludes;
    }
}
