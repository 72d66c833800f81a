/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;

/** Opens the content of a blob to add. */
public interface BlobInputSource {
    InputStream open() throws IOException;
}
