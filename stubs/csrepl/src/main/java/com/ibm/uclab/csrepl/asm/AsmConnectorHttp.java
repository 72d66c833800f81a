/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.http.HttpClientWrapper;

/** Reaches the server's artifact set manager over HTTP. */
public class AsmConnectorHttp implements AsmConnector {
    private final HttpClientWrapper client;
    private final String url;

    public AsmConnectorHttp(HttpClientWrapper client, String url) {
        this.client = client;
        this.url = url;
    }
}
