/*
 * Configures each new outbound socket channel. It first tags the channel with the local and remote
 * server ids, then builds the pipeline in this order: activity logging, idle detection, write
 * timeout, TLS, public-key pinning, HTTP codec, HTTP aggregation, the WebSocket client handler and
 * a final exception handler. Inbound bytes pass through TLS and the pin handler before HTTP
 * decoding. The aggregator then hands the client handler whole HTTP responses for the handshake.
 * The client handler instance comes from the constructor rather than being created here, so it is
 * the one whose handshake promise callers already hold.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.TimeOuts;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Installs and configures a pipeline to support the outbound WebSocket connection.
 */
public class S2SClientChannelInitializer extends ChannelInitializer<SocketChannel>
{
    /**
     * The URI containing the path component (which will be used for the GET request)
     */
    private final URI uri;

    private final ServerId localId;

    private final ServerId remoteId;

    private final SslContext clientSslContext;

    private final S2SClientChannelHandler clientChannelHandler;

    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;

    public S2SClientChannelInitializer(URI uri, ServerId localId, ServerId remoteId,
            SslContext clientSslContext, S2SClientChannelHandler clientChannelHandler,
            S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory)
    {
        uri.getClass();
        localId.getClass();
        remoteId.getClass();
        clientSslContext.getClass();
        clientChannelHandler.getClass();
        clientPublicKeyPinHandlerFactory.getClass();
        this.uri = uri;
        this.localId = localId;
        this.remoteId = remoteId;
        this.clientSslContext = clientSslContext;
        this.clientChannelHandler = clientChannelHandler;
        this.clientPublicKeyPinHandlerFactory = clientPublicKeyPinHandlerFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception
    {
        // The ids are stored as channel attributes before any handler is added, so they are in
        // place when the handlers run.
        EndpointIdAttrs.setLocalId(ch, localId);
        EndpointIdAttrs.setRemoteId(ch, remoteId);

        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new ChannelActivityLogHandler());
        // Closed idle connections come in (first) via IdleStateEvent in
        // S2SClientChannelHandler
        pipeline.addLast(new IdleStateHandler(
                TimeOuts.WS_READ_IDLE, TimeOuts.WS_WRITE_IDLE, 0, TimeUnit.MILLISECONDS));
        // A write not finished within WRITE (30 s) fails with a timeout exception and closes the
        // channel.
        pipeline.addLast(new WriteTimeoutHandler(TimeOuts.WRITE, TimeUnit.MILLISECONDS));
        // Named "SSL" in the pipeline; the URI's host and port are given to the TLS engine as peer
        // hints, and getPort() is -1 when the URI names no port.
        pipeline.addLast("SSL", clientSslContext.newHandler(
                ch.alloc(), uri.getHost(), uri.getPort()));
        // A new pin handler is created per channel for the expected remote server id.
        pipeline.addLast(clientPublicKeyPinHandlerFactory.create(remoteId));
        pipeline.addLast(new HttpClientCodec());
        // Combines HTTP message parts into one FullHttpResponse, which the handshake step casts
        // to; content over 8192 bytes raises an error instead.
        pipeline.addLast(new HttpObjectAggregator(8192));
        pipeline.addLast(clientChannelHandler);
        // Placed last, so it receives exceptions that earlier handlers pass on.
        pipeline.addLast(new GenericExceptionHandler());
    }
}
