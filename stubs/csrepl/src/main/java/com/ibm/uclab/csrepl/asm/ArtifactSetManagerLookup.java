/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm;

/** Holds the ArtifactSetManager the library's REST resources use. */
public final class ArtifactSetManagerLookup {
    private static ArtifactSetManager instance;

    public static synchronized ArtifactSetManager get() {
        return instance;
    }

    public static synchronized void set(ArtifactSetManager value) {
        instance = value;
    }

    private ArtifactSetManagerLookup() {
    }
}
