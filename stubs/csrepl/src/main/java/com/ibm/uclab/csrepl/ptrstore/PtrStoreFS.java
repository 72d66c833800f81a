/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.File;

/** A pointer store in a folder. */
public class PtrStoreFS implements PtrStore {
    private final File dir;

    public PtrStoreFS(File dir, Object options) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }
}
