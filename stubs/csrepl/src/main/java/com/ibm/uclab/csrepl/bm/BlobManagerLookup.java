/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.bm;

/** Holds the BlobManager the library's REST resources use. */
public final class BlobManagerLookup {
    private static BlobManager instance;

    public static synchronized BlobManager get() {
        return instance;
    }

    public static synchronized void set(BlobManager value) {
        instance = value;
    }

    private BlobManagerLookup() {
    }
}
