/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

/** Gives the HTTP context to run a request in. */
public interface HttpContextProvider {
    HttpClientContext get(HttpUriRequest req);
}
