/*
 * Builds one S2SClientChannelHandler per outbound connection. Each handler pairs a new WebSocket
 * handshaker for the target URI with a frame listener created for the remote server id. The two
 * factories given to the constructor are shared by every handler it builds, while the handshaker
 * and listener are new on each create call. Handshakers always use WebSocket version 13, no
 * subprotocol, no extensions and an empty set of custom headers.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;

public class S2SClientChannelFactory
{
// instance data ///////////////////////////////////////////////////////////////////////////////

    private final S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory;

    private final SendHelperFactory sendHelperFactory;

// constructors/finalizer //////////////////////////////////////////////////////////////////////

    public S2SClientChannelFactory(S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory,
            SendHelperFactory sendHelperFactory)
    {
        // Calling getClass() on each argument throws NullPointerException at once for a null
        // dependency, rather than later on the first create.
        outboundServerConnectionFrameListenerFactory.getClass();
        sendHelperFactory.getClass();
        this.outboundServerConnectionFrameListenerFactory = outboundServerConnectionFrameListenerFactory;
        this.sendHelperFactory = sendHelperFactory;
    }

// public api //////////////////////////////////////////////////////////////////////////////////

    public S2SClientChannelHandler create(ServerId remoteId, URI uri)
    {
        WebSocketClientHandshaker handshaker = newHandshaker(uri);
        // The listener is bound to remoteId, so frames from this connection are reported against
        // that server.
        S2SClientFrameListener listener = outboundServerConnectionFrameListenerFactory.create(remoteId);
        return new S2SClientChannelHandler(handshaker, listener, sendHelperFactory);
    }

// private helpers /////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new WebSocket handshaker used to handshake with the given endpoint.
     *
     * @param endpoint
     *      The peer
     * @return
     *      The handshaker
     */
    private WebSocketClientHandshaker newHandshaker(URI endpoint)
    {
        WebSocketClientHandshaker result;

        // With no subprotocol and extensions disallowed, the handshake request asks the server for
        // neither.
        WebSocketVersion version = WebSocketVersion.V13;
        String subProtocol = null;
        boolean allowExtensions = false;
        HttpHeaders customHeaders = new DefaultHttpHeaders();
        result = WebSocketClientHandshakerFactory.newHandshaker(endpoint, version, subProtocol, allowExtensions, customHeaders);

        return result;
    }
}
