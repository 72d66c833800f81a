/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/** The replicating artifact set manager; replication itself is the maker's. */
public class ArtifactSetManagerImpl implements ArtifactSetManager {
    private final UUID id;
    private final PtrStore store;
    private final BlobManager bm;
    private AsmConnector connector;
    private Set<String> geoTags;

    public ArtifactSetManagerImpl(UUID id, PtrStore store, BlobManager bm) {
        this.id = id;
        this.store = store;
        this.bm = bm;
    }

    public void setConnector(AsmConnector connector) {
        this.connector = connector;
    }

    public void setInterestedGeoTags(Set<String> geoTags) {
        this.geoTags = geoTags;
    }

    public void start() {
    }

    public void stop() {
    }

    public UUID getId() {
        return id;
    }

    /**
     * Each call from here on throws UnsupportedOperationException, unlike the maker's library,
     * which answers it; of the interface methods only getId, start and stop return, and start and
     * stop do nothing.
     */
    public UUID getBlobId(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void setBlobId(UUID artifactSetId, UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public Set<String> getGeoTags(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void setGeoTags(UUID artifactSetId, Collection<String> tags) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void removeBlobId(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expectedBlobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public IDMappingReader getMappingReader() {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }
}
