/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.http;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;

/** An HTTP client with its timeouts, credentials and context provider. */
public class HttpClientWrapper {
    private final HttpClient client;
    private final HttpContextProvider contextProvider;
    private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
    private int connectTimeout;
    private int socketTimeout;

    public HttpClientWrapper(HttpClient client) {
        this(client, null);
    }

    public HttpClientWrapper(HttpClient client, HttpContextProvider contextProvider) {
        this.client = client;
        this.contextProvider = contextProvider;
    }

    public void setTimeout(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    public void addCredentials(AuthScope scope, Credentials credentials) {
        this.credentials.setCredentials(scope, credentials);
    }
}
