/*
 * Immutable description of one route to the server: the WebSocket URI, the https URI derived from
 * it, and an optional proxy, where null means a direct connection. It keeps Object identity for
 * equality, which ServerConnectionInfo relies on when comparing routes.
 */
package com.torrotix.air.agent.comm;

import java.net.URI;

public final class ServerConnectionPath {

    private final URI webSocketURI;
    private final URI httpURI;
    private final ProxyAddress proxy;

    public ServerConnectionPath(final URI webSocketURI, final URI httpURI, ProxyAddress proxy) {
        if (webSocketURI == null) {
            throw new NullPointerException("webSocketURI");
        }
        if (httpURI == null) {
            throw new NullPointerException("httpURI");
        }

        this.webSocketURI = webSocketURI;
        this.httpURI = httpURI;
        this.proxy = proxy;
    }

    /**
     * Renders as {. -> proxy -> uri}, or as {. -> uri} for a direct route.
     */
    public String toString() {
        final URI uri = getWebSocketURI();
        final ProxyAddress proxy = getProxy();

        if (proxy != null) {
            return String.format("{. -> %s -> %s}", proxy, uri);
        }

        return String.format("{. -> %s}", uri);
    }

    public URI getWebSocketURI() {
        return webSocketURI;
    }
    public URI getHttpURI() {
        return httpURI;
    }

    public ProxyAddress getProxy() {
        return proxy;
    }

}
