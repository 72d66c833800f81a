package com.torrotix.integration.origami.commons.httpcomponentsutil;

import org.apache.commons.lang3.StringUtils;
import com.torrotix.integration.origami.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.integration.origami.commons.util.ssl.SSLContextProtocolDetector;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This builder automates the burdensome task of coercing HttpClient
 * interfaces into a usable state. It doesn't cover every possible
 * configuration you could have, but it converts a lot of basic
 * settings into an idiomatic configuration that will work.
 *
 * If you want more fine-tuned control over the configuration used
 * with httpComponents you should use the
 * {@link org.apache.http.impl.client.HttpClientBuilder}
 * directly.
 */
public class CloseableHttpClientBuilder {

    private boolean trustAllCerts = false;
    private int timeoutMillis = -1;
    private String username = null;
    private String password = null;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean preemptiveAuthentication = false;
    private int maxConnsPerRoute = -1;
    private int maxConns = -1;
    private long idleConnectionTimeout = 30000;

    private KeyManager[] keyManagers;
    private X509HostnameVerifier hostnameVerifier;

    HttpClientConnectionManager connectionManager = null;

    /**
     * Sets the username for basic http auth.
     * If this value is set without a password, login will not be attempted.
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets the password for basic http auth.
     * If this value is set without a username, login will not be attempted.
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the socket timeout value, in millis. The timeout is then used for:
     * <ul>
     * <li>socket connect timeout</li>
     * <li>socket read timeout</li>
     * <li>connection pool timeout</li>
     * </ul>
     * @param timeoutMillis the timeout value, in millis
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Sets whether to trust all certs when connecting to ssl sites.
     * @param trustAllCerts flag, true to accept untrusted certs, false to require trusted
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Sets the key managers used for ssl auth. This is where you set up your certificate
     * keychain, used for two-way ssl handshakes.
     * @param keyManagers the key managers
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        if (keyManagers != null) {
            keyManagers = keyManagers.clone();
        }
        this.keyManagers = keyManagers;
    }

    /**
     * Sets the hostname of a web proxy.
     * @param proxyHost hostname
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Sets the port for a web proxy.
     * @param proxyPort the port number
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the username for authenticating with a web proxy. If this is set,
     * HttpClient will attempt to use basic auth to authenticate with a proxy host.
     * @param proxyUsername username
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * Sets the password for authenticating with a web proxy. It is used together with
     * the proxy username when that is set.
     * @param proxyPassword password
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * If set, this connection manager will be used to handle the http connections.
     * Setting a non-null manager resets the max connection settings to -1.
     * @param connectionManager connection manager that can be used for multiple clients in the system
     */
    public void setConnectionManager(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;

        if (connectionManager != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }

    /**
     * The max number of connections HttpClient will make to any one host.
     * Clears any connection manager previously set.
     * @param maxConnsPerRoute max connections per host
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Sets the maximum number of connections allowed by this client.
     * Clears any connection manager previously set.
     * @param maxConns the max connection limit
     */
    public void setMaxConns(int maxConns) {
        this.connectionManager = null;
        this.maxConns = maxConns;
    }

    /**
     * Attempts to authenticate before asked. This is not strictly HTTP compliant, but useful
     * for servers that won't trust unauthenticated requests.
     * @param preemptiveAuthentication flag
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Indicates the idle-connection timeout. If a connection is idle for at least
     * as long as this, it will be closed. Setting this to zero or a negative number
     * disables the cleanup job.
     * @param idleConnectionTimeout time limit, in millis
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * Sets the hostname verifier used for ssl connections. If none is set and all
     * certs are trusted, all hostnames are allowed.
     * @param hostnameVerifier the verifier
     */
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Builds an http client builder configured with the given settings.
     * @return the client builder
     */
    public org.apache.http.impl.client.HttpClientBuilder buildClientBuilder() {
        org.apache.http.impl.client.HttpClientBuilder clientBuilder =
            org.apache.http.impl.client.HttpClientBuilder.create();

        if (connectionManager == null) {
            int maxPerRoute = maxConnsPerRoute;
            int max = this.maxConns;

            if (maxPerRoute < 0) {
                maxPerRoute = 50;
            }
            if (max < 0) {
                max = 100;
            }
            if (max < maxPerRoute) { //sanity check
                max = maxPerRoute;
            }

            clientBuilder.setMaxConnPerRoute(maxPerRoute);
            clientBuilder.setMaxConnTotal(max);

            clientBuilder.setSSLSocketFactory(buildSocketFactory());
        }
        else {
            clientBuilder.setConnectionManager(connectionManager);
        }

        clientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());

        final CredentialsProvider credsProvider = new BasicCredentialsProvider();

        //set the proxy and proxy auth (if necessary)
        if (proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            clientBuilder.setProxy(proxy);

            //only if a proxy username is set, use proxy authentication
            if (StringUtils.isNotEmpty(proxyUsername)) {
                //indicates we want to authenticate proxy hosts, not just targets
                ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                clientBuilder.setProxyAuthenticationStrategy(strat);

                //set proxy auth credentials for our proxy host
                Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyCredentials);
            }
        }

        //now that we've configured the proxy (if any), set credentials so we can use basic login to any host
        if (username != null && password != null) {
            Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }
        clientBuilder.setDefaultCredentialsProvider(credsProvider);


        //socket, connect and connection pool request timeouts
        int timeout = new TimeoutHelper().getTimeout(this.timeoutMillis);
        RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setSocketTimeout(timeout)
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .setStaleConnectionCheckEnabled(true)
            .build();
        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

        //socket read timeout and flags for reusing connections
        SocketConfig.Builder socketConfig = SocketConfig.custom()
            .setSoReuseAddress(true)
            .setSoKeepAlive(true)
            .setTcpNoDelay(true);
        if (timeout > 0) {
            socketConfig.setSoTimeout(timeout); //read timeout, in millis
        }
        clientBuilder.setDefaultSocketConfig(socketConfig.build());

        if (preemptiveAuthentication) {
            clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }

        if (connectionManager != null) {
            //with an externally supplied connection manager, apply this client's
            //SSL socket factory through the request context
            clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(buildSocketFactory()));
        }

        return clientBuilder;
    }

    /**
     * Builds an http client configured with the given settings.
     * @return the client
     */
    public CloseableHttpClient buildClient() {
        CloseableHttpClient client = buildClientBuilder().build();

        if (idleConnectionTimeout > 0) {
            ConnectionCleaner cleaner = new ConnectionCleaner(client, idleConnectionTimeout);
            cleaner.start(); //just keep alive until the client is garbage collected
        }

        return client;
    }

    /**
     * Builds the main bulk of the client configuration, the SSL socket factory.
     * @return the socket factory for creating ssl sockets.
     */
    private SSLConnectionSocketFactory buildSocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            KeyManager[] km = keyManagers;
            TrustManager[] tm = null;

            if (trustAllCerts) {
                tm = new TrustManager[] { new OpenX509TrustManager() };
            }
            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        String[] supportedProtocols = sslContext.createSSLEngine().getSupportedProtocols();
        FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory, supportedProtocols);

        X509HostnameVerifier hostNameVerifier = hostnameVerifier;

        if (hostNameVerifier == null && trustAllCerts) {
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }

        return new SSLConnectionSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
    }

    /**
     * HTTP Client Request interceptor that applies a specified SSL socket factory to
     * every outgoing connection. This allows us to create multiple clients, each with
     * a different SSL socket configuration, but share a single HttpClientConnectionManager to recycle
     * connections amongst multiple Client instances.
     */
    static class ApplySSLSocketFactory implements HttpRequestInterceptor {
        Registry<ConnectionSocketFactory> registry;

        public ApplySSLSocketFactory(SSLConnectionSocketFactory sslSocketFactory) {
            registry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();
        }

        public void process(final HttpRequest request, final HttpContext oldContext) throws HttpException, IOException {
            HttpClientContext context = HttpClientContext.adapt(oldContext);
            if (context.getAttribute("http.socket-factory-registry") == null) {
                context.setAttribute("http.socket-factory-registry", registry);
            }
        }
    }

    /**
     * Before a request is sent by HttpClient, if the credentials specified in the
     * credentials provider match the target host, those credentials are sent
     * with basic auth without waiting for a challenge.<br/>
     *
     * This is not strictly HTTP compliant.<br/>
     *
     * This interceptor is installed by {@link CloseableHttpClientBuilder#setPreemptiveAuthentication(boolean)}
     */
    static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

        public PreemptiveAuthInterceptor() {
        }

        public void process(final HttpRequest request, final HttpContext oldContext) throws HttpException, IOException {
            HttpClientContext context = HttpClientContext.adapt(oldContext);

            AuthState authState = context.getTargetAuthState();

            if (authState.getAuthScheme() == null) {
                CredentialsProvider credsProvider = context.getCredentialsProvider();
                HttpHost targetHost = context.getTargetHost();

                Credentials creds = credsProvider.getCredentials(new AuthScope(
                    targetHost.getHostName(),
                    targetHost.getPort()));
                if (creds != null) {
                    authState.setState(AuthProtocolState.CHALLENGED);
                    authState.update(new BasicScheme(), creds);
                }
            }
        }
    }

}
