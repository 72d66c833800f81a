package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * Wrapper around an outbound WebSocket connection which produces and notifies listeners of
 * events related to the connection.
 */
public class S2SClientChannel
{
// instance data ///////////////////////////////////////////////////////////////////////////////

    private final ChannelFuture connectFuture;

    private final ChannelFuture webSocketHandshakeFuture;

// constructors/finalizer //////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance
     *
     * @param connectFuture
     *      The {@link ChannelFuture} associated with the TCP connection,
     *      before the SSL handshake and websocket handshake
     *
     * @param webSocketHandshakeFuture
     *      The {@link ChannelFuture} associated with the WebSocket
     *      connection, which succeeds or fails based on the WebSocket
     *      handshake received from the server.
     */
    public S2SClientChannel(ChannelFuture connectFuture,
                            ChannelFuture webSocketHandshakeFuture)
    {
        // getClass() only forces a NullPointerException on a null argument before anything is
        // stored.
        connectFuture.getClass();
        webSocketHandshakeFuture.getClass();
        this.connectFuture = connectFuture;
        this.webSocketHandshakeFuture = webSocketHandshakeFuture;
    }

    /**
     * Netty notifies a listener added after the future has completed straight away, so late
     * registration is not lost.
     */
    public void addConnectListener(ChannelFutureListener listener)
    {
        getConnectFuture().addListener(listener);
    }

    public void addWebSocketHandshakeListener(ChannelFutureListener listener)
    {
        getWebSocketHandshakeFuture().addListener(listener);
    }

    public void addCloseListener(ChannelFutureListener listener)
    {
        getCloseFuture().addListener(listener);
    }

// private accessors ///////////////////////////////////////////////////////////////////////////

    private Channel getChannel()
    {
        // Close listeners attach to the channel that the connect future belongs to. That is the
        // same channel the connection was opened on.
        return connectFuture.channel();
    }

    private ChannelFuture getConnectFuture()
    {
        return connectFuture;
    }

    private ChannelFuture getWebSocketHandshakeFuture()
    {
        return webSocketHandshakeFuture;
    }

    private ChannelFuture getCloseFuture()
    {
        return getChannel().closeFuture();
    }
}
