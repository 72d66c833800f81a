/*
 * Implements the blob manager contract with no storage behind it. The lifecycle methods do
 * nothing, and every operation that adds, opens, removes, replicates or measures blobs throws
 * UnsupportedOperationException.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.bm.BlobManager;

import java.io.InputStream;
import java.util.UUID;

class BlobManagerDisabled implements BlobManager {

    /**
     * Lifecycle calls are harmless, so the manager can be started and stopped alongside real
     * components.
     */
    @Override
    public void start() {
        // noop
    }

    @Override
    public void stop() {
        // noop
    }

    @Override
    public UUID getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID addBlob(InputStream is) {
        // Both addBlob overloads throw before reading anything from their argument.
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID addBlob(BlobInputSource source) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openBlob(UUID blobId) {
        // No InputStream is ever returned from the open methods, local or replicated, so callers
        // cannot hold a stream that needs closing.
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replicateBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replicateBlobSync(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream replicateAndOpenBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException();
    }

}
