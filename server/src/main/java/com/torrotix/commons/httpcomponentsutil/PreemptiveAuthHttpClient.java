/*
 * Adds one request interceptor in the constructor. Before a request goes out, it fills the target
 * auth state with basic auth and the credentials stored for the target host, so the credentials
 * are sent without waiting for a challenge. It reads this client's own credentials provider, so
 * credentials set after construction are used.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient that sends its basic credentials for a host with the first request to it,
 * rather than after the server has refused one.
 */
@SuppressWarnings("deprecation")
public class PreemptiveAuthHttpClient extends DefaultHttpClient {

    public PreemptiveAuthHttpClient(ClientConnectionManager manager) {
        super(manager);
        // Index 0 puts it ahead of the interceptors already registered.
        addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                HttpClientContext clientContext = HttpClientContext.adapt(context);
                AuthState authState = clientContext.getTargetAuthState();
                HttpHost target = clientContext.getTargetHost();
                // Skipped when a scheme is already chosen, e.g. after a challenge, so an existing
                // choice is kept.
                if (authState != null && authState.getAuthScheme() == null && target != null) {
                    Credentials credentials = getCredentialsProvider().getCredentials(
                            new AuthScope(target.getHostName(), target.getPort()));
                    if (credentials != null) {
                        authState.update(new BasicScheme(), credentials);
                    }
                }
            }
        }, 0);
    }
}
