/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;

import java.io.InputStream;
import java.util.UUID;

/** The replicating blob manager; replication itself is the maker's. */
public class BlobManagerImpl implements BlobManager {
    private final UUID id;
    private final BlobStoreImpl store;
    private BmConnectorHttp connector;

    public BlobManagerImpl(UUID id, BlobStoreImpl store) {
        this.id = id;
        this.store = store;
    }

    public void setConnector(BmConnectorHttp connector) {
        this.connector = connector;
    }

    public void start() {
    }

    public void stop() {
    }

    public UUID getId() {
        return id;
    }

    /**
     * Each blob call from here on throws UnsupportedOperationException, unlike the maker's
     * library, which serves it; of the interface methods only getId, start and stop return, and
     * start and stop do nothing.
     */
    public UUID addBlob(InputStream is) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public UUID addBlob(BlobInputSource source) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void removeBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public InputStream openBlob(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public InputStream openBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void replicateBlob(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void replicateBlobSync(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public InputStream replicateAndOpenBlob(UUID blobId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }
}
