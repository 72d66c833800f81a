/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/** Reads artifact sets from the server's CodeStation; the protocol itself is the maker's. */
public class CodestationClient {
    private final String serverUrl;
    private final HttpClientWrapper client;

    public CodestationClient(String serverUrl, HttpClientWrapper client) {
        this.serverUrl = serverUrl;
        this.client = client;
    }

    public void start() {
    }

    public void stop() {
    }

    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter selection) throws IOException {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter selection) throws IOException {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }
}
