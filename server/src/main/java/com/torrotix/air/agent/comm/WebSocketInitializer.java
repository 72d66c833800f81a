package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.proxy.UCDHttpProxyHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;

/**
 * Handler order matters. The proxy handler must sit nearest the socket so the proxy exchange
 * happens before TLS. Pinning follows SSL so it can check the negotiated server identity. HTTP
 * codecs sit above TLS. HTTP responses larger than 8192 bytes cannot be aggregated.
 */
class WebSocketInitializer extends ChannelInitializer<SocketChannel> {

    private final URI uri;
    private final ProxyAddress proxyAddress;
    private final SslContext sslCtx;
    private final WebSocketClientHandler clientHandler;
    private final PublicKeyPinHandlerFactory publicKeyPinningHandlerFactory;

    WebSocketInitializer(
            URI uri,
            ProxyAddress proxyAddress,
            SslContext sslCtx,
            WebSocketClientHandler clientHandler,
            PublicKeyPinHandlerFactory publicKeyPinningHandlerFactory) {
        // proxyAddress is optional and not checked; null means a direct connection.
        uri.getClass();
        sslCtx.getClass();
        clientHandler.getClass();
        publicKeyPinningHandlerFactory.getClass();

        this.uri = uri;
        this.proxyAddress = proxyAddress;
        this.sslCtx = sslCtx;
        this.clientHandler = clientHandler;
        this.publicKeyPinningHandlerFactory = publicKeyPinningHandlerFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // The idle handler flags 90 seconds without reads and 30 seconds without writes. The
        // combined idle check is disabled (0).
        final ChannelPipeline p = ch.pipeline();

        // Top handler: Detects idle reads and writes on the channel
        p.addLast(new IdleStateHandler(90, 30, 0));

        // Add proxy handler if specified
        if (proxyAddress != null) {
            // This sits before SSL in the pipeline, so TLS traffic passes through the proxy
            // tunnel.
            p.addLast(new UCDHttpProxyHandler(proxyAddress.getResolvedInetSocketAddress()));
        }

        // SSL handler
        p.addLast("SSL", sslCtx.newHandler(ch.alloc(), uri.getHost(), uri.getPort()));

        // Public key pinning handler: Enforces server identity
        p.addLast(publicKeyPinningHandlerFactory.create(uri.getHost()));

        // HTTP client codec for translating between bytes and http objects while connecting
        p.addLast(new HttpClientCodec());

        // HTTP object aggregator: Assembles HTTP fragments into HTTP messages like FullHttpResponse
        p.addLast(new HttpObjectAggregator(8192));

        // Websocket client protocol handler
        p.addLast(clientHandler);

        // Exception handler
        p.addLast(new GenericExceptionHandler());
    }
}
