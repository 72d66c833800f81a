/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;

import java.io.File;

/** Blobs kept as files in a folder. */
public class BlobStoreImpl {
    private final File dir;
    private PrunerImpl pruner;

    public BlobStoreImpl(File dir) {
        this.dir = dir;
    }

    public void setPruner(PrunerImpl pruner) {
        this.pruner = pruner;
    }
}
