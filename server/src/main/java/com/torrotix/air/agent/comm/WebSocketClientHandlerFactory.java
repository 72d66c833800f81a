/*
 * Builds one WebSocketClientHandler per connection, each with its own handshaker for the given
 * server URI and a fresh frame handler. The agent IP lookup is shared by every handler it creates.
 * A handshaker records per-connection state, such as whether the handshake has completed, so each
 * handler from create serves a single channel.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;

public class WebSocketClientHandlerFactory {

    private final AgentNetworkInfoLookup agentIPLookup;
    private final WebSocketFrameHandlerFactory wsfhFactory;

    public WebSocketClientHandlerFactory(final AgentNetworkInfoLookup agentIPLookup, final WebSocketFrameHandlerFactory wsfhFactory) {
        if (agentIPLookup == null) {
            throw new NullPointerException("agentIPLookup");
        }
        if (wsfhFactory == null) {
            throw new NullPointerException("wsfhFactory");
        }

        this.agentIPLookup = agentIPLookup;
        this.wsfhFactory = wsfhFactory;
    }

    public WebSocketClientHandler create(final URI serverUri) {
        // Version 13 handshake with no subprotocol, extensions not allowed and no extra request
        // headers.
        final WebSocketClientHandshaker handshaker =
            WebSocketClientHandshakerFactory.newHandshaker(serverUri, WebSocketVersion.V13, null,
                false, new DefaultHttpHeaders());

        // A new frame handler per connection, so the first-message promise and handshake
        // notification belong to this channel alone.
        final WebSocketFrameHandler frameHandler = this.wsfhFactory.create();

        return new WebSocketClientHandler(handshaker, this.agentIPLookup, frameHandler);
    }

}
