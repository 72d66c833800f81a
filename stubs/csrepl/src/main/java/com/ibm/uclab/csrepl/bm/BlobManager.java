/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;

import java.io.InputStream;
import java.util.UUID;

/** Stores blobs locally and replicates them from the server. */
public interface BlobManager {
    void start();
    void stop();
    UUID getId();
    UUID addBlob(InputStream is);
    UUID addBlob(BlobInputSource source);
    void removeBlobLocal(UUID blobId);
    InputStream openBlob(UUID blobId);
    InputStream openBlobLocal(UUID blobId);
    void replicateBlob(UUID blobId);
    void replicateBlobSync(UUID blobId);
    InputStream replicateAndOpenBlob(UUID blobId);
    long estimateDiskUsage(UUID id);
}
