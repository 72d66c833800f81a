/*
 * Builds HTTP clients configured with an optional proxy and a certificate-trust setting taken from
 * a system property.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import org.apache.http.client.HttpClient;

public class HttpClientFactory {
    private final String proxyHost;
    private final Integer proxyPort;

    public HttpClientFactory(String httpProxyHost, Integer httpProxyPort) {
        this.proxyHost = httpProxyHost;
        this.proxyPort = httpProxyPort;
    }

    public String getHttpProxyHost() {
        return proxyHost;
    }
    
    public int getHttpProxyPort() {
        // Maps a missing port to -1, the value newHttpClient treats as "no proxy".
        return proxyPort == null ? -1 : proxyPort;
    }

    public HttpClient newHttpClient() {
        HttpClientBuilder builder = new HttpClientBuilder();
        // Boolean.getBoolean is true only when the system property "verify.server.identity" equals
        // "true", ignoring case. When it is unset, setTrustAllCerts(true) is used.
        boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
        builder.setTrustAllCerts(!verifyServerIdentity);
        
        // set the proxy information if applicable
        String httpProxyHost = getHttpProxyHost();
        if (httpProxyHost != null) {
            int httpProxyPort = getHttpProxyPort();
            // A proxy is set only when both parts are known. For example, with host "proxy" and a
            // null port, the port maps to -1 and no proxy is configured.
            if (httpProxyPort >= 0) {
                builder.setProxyHost(httpProxyHost);
                builder.setProxyPort(httpProxyPort);
            }
        }
        
        return builder.buildClient();
    }
}
