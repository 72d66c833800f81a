/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/** Maps artifact sets to the blobs that hold them. */
public interface ArtifactSetManager {
    void start();
    void stop();
    UUID getId();
    UUID getBlobId(UUID artifactSetId);
    void setBlobId(UUID artifactSetId, UUID blobId);
    Set<String> getGeoTags(UUID artifactSetId);
    void setGeoTags(UUID artifactSetId, Collection<String> tags);
    void removeBlobId(UUID artifactSetId);
    UUID compareAndSetBlobId(UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId);
    UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expectedBlobId);
    long estimateDiskUsage(UUID id);
    IDMappingReader getMappingReader();
}
