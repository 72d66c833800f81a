package com.torrotix.air.agent.comm;

import io.netty.channel.ChannelFuture;

/**
 * One connection attempt to the server, with the futures of its stages.
 */
public class ClientChannel {

    private final ChannelFuture connectionFuture;
    private final ChannelFuture webSocketHandshakeFuture;
    private final ChannelFuture firstMessageFuture;

    ClientChannel(ChannelFuture connectionFuture, ChannelFuture webSocketHandshakeFuture,
            ChannelFuture firstMessageFuture) {
        this.connectionFuture = connectionFuture;
        this.webSocketHandshakeFuture = webSocketHandshakeFuture;
        this.firstMessageFuture = firstMessageFuture;
    }

    /** Done when the TCP connection is made or has failed. */
    public ChannelFuture getConnectionFuture() {
        return connectionFuture;
    }

    /** Done when the WebSocket handshake is complete or has failed. */
    public ChannelFuture getWebSocketHandshakeFuture() {
        return webSocketHandshakeFuture;
    }

    /** Done when the server's first message has come. */
    public ChannelFuture getFirstMessageFuture() {
        return firstMessageFuture;
    }
}
