/*
 * Opens one Netty connection per create call: it works out the port, chooses a resolved target for
 * a direct link or an unresolved one when a proxy is used, tags the channel with the URI, proxy
 * and path, and returns the connect future together with the handshake and first-message futures
 * of a fresh client handler. Nothing is shared between calls but the event loop group and the two
 * factories.
 */
package com.torrotix.air.agent.comm;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Opens WebSocket connections to the server along a connection path (direct or through a proxy).
 */
public class ClientChannelFactory {

    private final EventLoopGroup group;
    private final WebSocketInitializerFactory initializerFactory;
    private final WebSocketClientHandlerFactory clientHandlerFactory;

    public ClientChannelFactory(EventLoopGroup group, WebSocketInitializerFactory initializerFactory,
            WebSocketClientHandlerFactory clientHandlerFactory) {
        this.group = group;
        this.initializerFactory = initializerFactory;
        this.clientHandlerFactory = clientHandlerFactory;
    }

    public ClientChannel create(ServerConnectionPath path) {
        URI uri = path.getWebSocketURI();
        ProxyAddress proxy = path.getProxy();
        WebSocketClientHandler clientHandler = clientHandlerFactory.create(uri);
        int port = uri.getPort() != -1 ? uri.getPort() : ("wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        // Through a proxy the server name is left unresolved so it travels to the proxy as a name;
        // a direct link resolves it here, during create.
        InetSocketAddress target = proxy == null
                ? new InetSocketAddress(uri.getHost(), port)
                : InetSocketAddress.createUnresolved(uri.getHost(), port);

        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .attr(UCDAttrKeys.ServerUri, uri)
                .attr(UCDAttrKeys.ProxyAddress, proxy)
                .attr(UCDAttrKeys.ServerConnectionPath, path)
                .handler(initializerFactory.create(uri, proxy, clientHandler));
        // connect returns at once with a channel that already exists, so the handler can hand out
        // its futures for that channel before the connection completes.
        ChannelFuture connection = bootstrap.connect(target);
        Channel channel = connection.channel();
        return new ClientChannel(connection, clientHandler.getHandshakeFuture(channel),
                clientHandler.getFirstMessageFuture(channel));
    }
}
