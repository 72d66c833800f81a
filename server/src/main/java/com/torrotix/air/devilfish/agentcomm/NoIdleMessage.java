package com.torrotix.air.devilfish.agentcomm;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * The keep-alive text that stops an idle WebSocket from being closed.
 */
public class NoIdleMessage {

    public static final String TEXT = "NOIDLE";

    public TextWebSocketFrame toFrame() {
        return new TextWebSocketFrame(TEXT);
    }
}
