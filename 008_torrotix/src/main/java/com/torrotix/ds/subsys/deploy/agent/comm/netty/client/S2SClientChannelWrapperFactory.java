/*
 * Opens one outbound connection per create call. It derives the server-event WebSocket URI from
 * the peer's base URI and builds a handler for it. It then sets up a Netty Bootstrap whose
 * initializer installs the client pipeline, starts the connect, and wraps the connect future and
 * the handshake promise in an S2SClientChannel. Callers observe connect, handshake and close only
 * through that wrapper.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;

public class S2SClientChannelWrapperFactory
{
// instance data ///////////////////////////////////////////////////////////////////////////////

    private final S2SClientChannelFactory clientChannelHandlerFactory;

    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;

    private final SslContext clientSslContext;

// constructors/finalizer //////////////////////////////////////////////////////////////////////

    public S2SClientChannelWrapperFactory(
            S2SClientChannelFactory clientChannelHandlerFactory,
            S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory,
            SslContext clientSslContext)
        throws SSLException
    {
        clientChannelHandlerFactory.getClass();
        clientPublicKeyPinHandlerFactory.getClass();
        clientSslContext.getClass();
        this.clientChannelHandlerFactory = clientChannelHandlerFactory;
        this.clientPublicKeyPinHandlerFactory = clientPublicKeyPinHandlerFactory;
        this.clientSslContext = clientSslContext;
    }

// public api //////////////////////////////////////////////////////////////////////////////////

    public S2SClientChannel create(
            ServerId localId, ServerId remoteId, URI uri, EventLoopGroup workerGroup)
    {
        URI eventUri = join(uri, "/agent-api/v1/wss/server-event");
        S2SClientChannelHandler handler = clientChannelHandlerFactory.create(remoteId, eventUri);
        Bootstrap b = new Bootstrap();
        b.group(workerGroup)
         .channel(NioSocketChannel.class)
         .handler(new S2SClientChannelInitializer(
                 eventUri, localId, remoteId, clientSslContext,
                 handler, clientPublicKeyPinHandlerFactory));
        int port = eventUri.getPort();
        // -1 means the URI names no port; wss and https then default to 443, and any other scheme,
        // or none, to 80.
        if (port == -1) {
            String scheme = eventUri.getScheme();
            port = "wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? 443 : 80;
        }
        ChannelFuture connectFuture = b.connect(eventUri.getHost(), port);
        // The new promise is offered to the handler. If handlerAdded already made one, that
        // promise is returned instead, so the wrapper holds the promise the handler completes.
        ChannelPromise handshakeFuture =
                handler.trySetWebsocketHandshakeFuture(connectFuture.channel().newPromise());
        return new S2SClientChannel(connectFuture, handshakeFuture);
    }

// private helpers /////////////////////////////////////////////////////////////////////////////

    private URI join(URI uri, String rawPath)
    {
        String base = uri.toString();
        String path = rawPath;

        // Trailing slashes on the base and leading slashes on the path are removed so that exactly
        // one slash joins them; "a//" and "//b" give "a/b".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length()-1);
        }

        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        try {
            return new URI(base + "/" + path);
        }
        catch (URISyntaxException e) {
            // A joined string that is not a valid URI is rethrown as an unchecked exception with
            // both parts in the message.
            throw new RuntimeException(String.format(
                    "cannot join URI: uri=%s path=%s", uri, path), e);
        }
    }
}
