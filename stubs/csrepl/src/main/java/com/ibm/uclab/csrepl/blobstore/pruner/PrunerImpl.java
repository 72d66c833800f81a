/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.blobstore.pruner;

/** Keeps a blob store under a size in bytes. */
public class PrunerImpl {
    private final long maxSize;

    public PrunerImpl(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
