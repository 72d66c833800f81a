/*
 * Collects settings through setters and turns them into a new client on each buildClient call. The
 * steps are a scheme registry, then a pooling connection manager with optional limits, then the
 * client class picked by the preemptive flag, and last the proxy route and credentials set on that
 * client's credentials provider. The builder keeps its values, so one builder can produce several
 * independent clients.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds an HttpClient from a few common settings: basic credentials for any host, a proxy with
 * its own credentials, connection limits, whether server certificates are checked and whether
 * credentials go out before the server asks for them.
 */
@SuppressWarnings("deprecation")
public class HttpClientBuilder {
    private String username;
    private String password;
    private String proxyHost;
    /**
     * -1 leaves the port unset, which for HttpHost means the scheme's default port and for
     * AuthScope any port.
     */
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * -1, or any value up to 0, keeps the connection manager's own default; see buildClient.
     */
    private int maxConns = -1;
    private int maxConnsPerRoute = -1;
    private boolean trustAllCerts;
    private boolean preemptiveAuthentication;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A null or empty host means no proxy.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setMaxConns(int maxConns) {
        this.maxConns = maxConns;
    }

    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Accepts any server certificate and host name.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Sends the credentials with the first request; the client is then a
     * {@link PreemptiveAuthHttpClient}.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public DefaultHttpClient buildClient() {
        // Starts from the default http and https schemes.
        SchemeRegistry schemes = SchemeRegistryFactory.createDefault();
        if (trustAllCerts) {
            try {
                schemes.register(new Scheme("https", 443, new SSLSocketFactory(SSLContexts.custom()
                        .loadTrustMaterial(null, new TrustAllStrategy()).build(),
                        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemes);
        // Limits are applied only when positive, e.g. setMaxConns(0) leaves the pool at its
        // default total.
        if (maxConns > 0) {
            manager.setMaxTotal(maxConns);
        }
        if (maxConnsPerRoute > 0) {
            manager.setDefaultMaxPerRoute(maxConnsPerRoute);
        }
        // Credentials below go into the provider of the client chosen here, so this choice has to
        // come first.
        DefaultHttpClient client = preemptiveAuthentication
                ? new PreemptiveAuthHttpClient(manager) : new DefaultHttpClient(manager);
        // An empty host is treated like null: no proxy route and no proxy credentials are set.
        if (proxyHost != null && proxyHost.length() > 0) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
            // Only the user name is checked, and the proxy credentials are scoped to the proxy's
            // host and port, which is narrower than the AuthScope.ANY entry below.
            if (proxyUsername != null) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }
        }
        // Both user name and password are needed; with either missing the client gets no target
        // credentials, e.g. a password with no user name is ignored.
        if (username != null && password != null) {
            client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
        }
        return client;
    }
}
