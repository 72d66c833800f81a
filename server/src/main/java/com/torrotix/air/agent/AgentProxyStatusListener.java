package com.torrotix.air.agent;

import com.torrotix.air.agent.comm.ProxyAddress;
import com.torrotix.air.agent.comm.ServerConnectionInfo;

import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.log4j.Logger;

/**
 * Updates an HTTP client as it switches to exercising different proxies.
 */
class AgentProxyStatusListener implements ServerConnectionInfo.ProxyStatusListener {
    /** log */
    private static final Logger log = Logger.getLogger(AgentProxyStatusListener.class);

    /** The {@link HttpClient} to be updated when the active proxy changes. */
    private final HttpClient client;

    /** The proxy currently in use. */
    private ProxyAddress goodProxy;

    /**
     * Creates a listener that updates an {@link HttpClient} when the proxy
     * status changes on a {@link ServerConnectionInfo}.
     *
     * @param client the {@link HttpClient} to be updated whenever the active
     * proxy changes. Must not be null.
     */
    AgentProxyStatusListener(HttpClient client) {
        // getClass() throws NullPointerException here when client is null, so a null client fails
        // at construction.
        client.getClass();
        this.client = client;
    }

    // from interface ServerConnectionInfo.ProxyStatusListener
    @Override
    public void proxyIsGood(ServerConnectionInfo.ProxyStatusEvent event) {
        try {
            final ProxyAddress proxy = event.getProxy();
            // Proxies are compared by identity, not equals. A different instance for the same
            // address still counts as a change and reconfigures the client.
            if (goodProxy != proxy) {
                goodProxy = proxy;
                configureProxy(proxy);
            }
        }
        catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
    }

    // from interface ServerConnectionInfo.ProxyStatusListener
    @Override
    public void proxyIsBad(ServerConnectionInfo.ProxyStatusEvent event) {
        try {
            final ProxyAddress badProxy = event.getProxy();
            // A bad-proxy report is acted on only when no proxy is recorded or the bad one is the
            // current one. Reports about other proxies are ignored.
            if (goodProxy == null || goodProxy == badProxy) {
                final ServerConnectionInfo source = event.getSource();
                final ProxyAddress newProxy = source.getProxy();
                // Switches to whatever the source now reports, which may be null and clears the
                // proxy. This is skipped if the source still returns the bad proxy, unless none
                // was recorded.
                if (goodProxy == null || newProxy != badProxy) {
                    goodProxy = newProxy;
                    configureProxy(newProxy);
                }
            }
        }
        catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Re-configures the HTTP proxy used by the attached HTTP client and the
     * http.proxyHost/http.proxyPort system properties.
     *
     * @param proxy the proxy to use. May be null, in which case this method
     * clears the proxy.
     * @throws UnknownHostException if the proxy host cannot be resolved
     */
    private synchronized void configureProxy(ProxyAddress proxy)
            throws UnknownHostException {
        if (proxy != null) {
            String address = proxy.getHost();
            int port = proxy.getPort();
            // The standard JVM-wide proxy properties are set too, so java.net connections that use
            // default proxy settings follow the same proxy as the HttpClient.
            System.setProperty("http.proxyHost", address);
            System.setProperty("http.proxyPort", String.valueOf(port));
            HttpHost proxyHost = new HttpHost(address, port);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    proxyHost);
        }
        else {
            Properties props = System.getProperties();
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }
}
