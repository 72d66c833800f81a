/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.codestation;

/** Assembles an artifact set from parts. */
public interface ArtifactSetAssembler {
}
