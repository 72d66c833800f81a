/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/** Reads the id mappings of a pointer store. */
public interface IDMappingReader {
    UUID get(UUID id);
}
