/*
 * Keeps the client SslContext and pin-handler factory that every WebSocketInitializer shares, and
 * on create combines them with the connection-specific URI, optional proxy and client handler.
 */
package com.torrotix.air.agent.comm;

import io.netty.handler.ssl.SslContext;

import java.net.URI;

public class WebSocketInitializerFactory {

    private final SslContext clientSslContext;
    private final PublicKeyPinHandlerFactory publicKeyPinningHandlerFactory;

    public WebSocketInitializerFactory(
            SslContext clientSslContext,
            PublicKeyPinHandlerFactory publicKeyPinningHandlerFactory) {
        // A null argument throws NullPointerException here.
        clientSslContext.getClass();
        publicKeyPinningHandlerFactory.getClass();

        this.clientSslContext = clientSslContext;
        this.publicKeyPinningHandlerFactory = publicKeyPinningHandlerFactory;
    }

    /**
     * proxyAddress may be null, in which case the initializer adds no proxy handler to the
     * pipeline.
     */
    public WebSocketInitializer create(
            URI uri,
            ProxyAddress proxyAddress,
            WebSocketClientHandler clientHandler) {
        return new WebSocketInitializer(uri, proxyAddress, clientSslContext, clientHandler, publicKeyPinningHandlerFactory);
    }

}
