/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm;

/** Reaches the server's artifact set manager. */
public interface AsmConnector {
}
