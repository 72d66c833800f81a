/*
 * Builds the pipeline for each accepted socket. It tags the channel with the local server id, then
 * adds, in this order: activity logging, a write timeout, TLS, public-key pin checking, HTTP
 * decoding, a handler that switches to a WebSocket handler, and a generic exception handler. Order
 * matters because inbound data passes through the handlers in the order they were added, and the
 * pin handler sits right after the TLS handler it refers to by name.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = Logger.getLogger(ServerChannelInitializer.class);

    private final ServerId localId;
    private final SslContext serverSslContext;
    private final ServerSwitchHandlerFactory switchHandlerFactory;
    private final ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory;
    private final AttrHelper attrHelper;


    public ServerChannelInitializer(ServerId localId,
                                SslContext serverSslContext,
                                ServerSwitchHandlerFactory switchHandlerFactory,
                                ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory,
                                AttrHelper attrHelper) {
        this.localId = Objects.requireNonNull(localId);
        this.serverSslContext = Objects.requireNonNull(serverSslContext);
        this.switchHandlerFactory = Objects.requireNonNull(switchHandlerFactory);
        this.publicKeyPinHandlerFactory = Objects.requireNonNull(publicKeyPinHandlerFactory);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }


    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(String.format("New connection to ac2017 port: ch=%s local={%s} remote={%s}",
                                        ch.id(), ch.localAddress(), ch.remoteAddress()));
        }

        // pipeline
        ChannelPipeline p = ch.pipeline();

        // set local id
        attrHelper.setLocalId(ch, localId);

        // add channel creation/destruction log handler for debugging
        p.addLast(new ChannelActivityLogHandler());

        // add write timeout handler
        p.addLast(new WriteTimeoutHandler(30000, TimeUnit.MILLISECONDS));

        // add SSL handler
        p.addLast("SSL", serverSslContext.newHandler(ch.alloc()));

        // add public key pin handler
        p.addLast(publicKeyPinHandlerFactory.create());

        // add http codec to make this an http server pipeline
        p.addLast(new HttpServerCodec());

        // add switcher to switch to a specific websocket handler
        p.addLast(switchHandlerFactory.create());

        // add generic exception handler
        p.addLast(new GenericExceptionHandler());
    }


    /**
     * Handles exceptions raised while this initializer sets up the channel by logging the remote
     * address and closing the connection.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Connection to wss port failed: " + ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
