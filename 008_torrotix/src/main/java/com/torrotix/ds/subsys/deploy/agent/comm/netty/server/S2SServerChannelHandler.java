/*
 * Runs the server side of a server-to-server WebSocket link, with one handler instance per channel
 * because it holds that channel's state. The first text frame that is not a keep-alive must decode
 * to a ServerInitMessage whose id equals the certificate server id read from the channel
 * attributes. On a match, the handler replies with its own id, builds an S2SServerConnection and
 * reports it to the AgentCommunicationManager. After that, frames decode as ServerMessage, and
 * agent connect or disconnect lists are forwarded as events tagged with the remote id. Idle events
 * either close a silent peer or send NOIDLE.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class S2SServerChannelHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final Logger log = Logger.getLogger(S2SServerChannelHandler.class);

    /**
     * Identity sent back to the peer in the ServerInitMessage reply during initialization.
     */
    private final ServerId localId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SServerConnectionFactory serverConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    private final AttrHelper attrHelper;

    /**
     * Per-channel state: remoteId and inboundServerConnection are set together, only after a valid
     * init frame. A non-null inboundServerConnection is what switches channelRead0 from
     * initialization to protocol decoding.
     */
    private ServerId remoteId;
    private S2SServerConnection inboundServerConnection;
    /**
     * Set when the init frame is rejected. From then on every frame is discarded, even if the
     * close has not finished yet.
     */
    private boolean channelInsecure;
    /**
     * Created lazily by getSender and getRecver from the first context that needs them, then
     * reused for the life of the channel.
     */
    private SendHelper sender;
    private RecvHelper recver;


    public S2SServerChannelHandler(ServerId localId,
                                AgentCommunicationManager agentCommunicationManager,
                                S2SServerConnectionFactory serverConnectionFactory,
                                RecvHelperFactory recvHelperFactory,
                                SendHelperFactory sendHelperFactory,
                                AttrHelper attrHelper) {
        this.localId = Objects.requireNonNull(localId);
        this.agentCommunicationManager = Objects.requireNonNull(agentCommunicationManager);
        this.serverConnectionFactory = Objects.requireNonNull(serverConnectionFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }


    S2SServerConnection getInboundServerConnection() {
        return inboundServerConnection;
    }


    /**
     * Presetting a non-null connection makes channelRead0 skip initialize and treat every later
     * text frame as a protocol message.
     */
    void setInboundServerConnection(S2SServerConnection inboundServerConnection) {
        this.inboundServerConnection = inboundServerConnection;
    }


    boolean isChannelInsecure() {
        return channelInsecure;
    }


    /**
     * Setting this to true makes channelRead0 drop every later frame without closing the channel.
     */
    void setChannelInsecure(boolean channelInsecure) {
        this.channelInsecure = channelInsecure;
    }


    ServerId getRemoteId() {
        return remoteId;
    }


    void setRemoteId(ServerId remoteId) {
        this.remoteId = remoteId;
    }


    /**
     * Sends a destruction event only when initialize succeeded. Channels closed before or after a
     * rejected init frame never registered a connection, so nothing is reported for them.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // notify the agent manager that this channel is gone
        if (inboundServerConnection != null) {
            agentCommunicationManager.s2sServerConnectionDestroyed(
                                new S2SServerConnectionDestructionEvent(inboundServerConnection));
        }
    }


    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel ch = ctx.channel();

        // The handshake event is only logged here and then falls through to
        // fireUserEventTriggered, so later handlers still see it.
        if (evt instanceof HandshakeComplete) {
            HandshakeComplete e = (HandshakeComplete) evt;
            String uri = e.requestUri();
            if (log.isDebugEnabled()) {
                log.debug(String.format("WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                                            attrHelper.getPeerName(ch), uri));
            }
        }
        else if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // READER_IDLE means nothing was read within the configured period, so the channel is
            // closed, which in turn leads to channelInactive.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                // closing idle connection
                log.info(String.format("Closing idle server channel: ch=%s local=%s remote=%s peer=%s",
                                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                                            attrHelper.getPeerName(ch)));
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                // sending no-idle
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                                                ch.id(), ch.localAddress(), ch.remoteAddress(),
                                                attrHelper.getPeerName(ch)));
                }
                // May be the first send on this channel, in which case getSender builds and caches
                // the sender here.
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            // Every idle event is consumed here, including ALL_IDLE, which matches neither check
            // and is dropped without any action.
            return; // do not propagate the event
        }

        ctx.fireUserEventTriggered(evt);
    }


    /**
     * Checks run in a fixed order: insecure flag, frame type, NOIDLE prefix, then init or protocol
     * decode. The frame is released by SimpleChannelInboundHandler after this returns, so its text
     * is copied into a String first. Exceptions from recv propagate out of this method to the
     * pipeline.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        Channel ch = ctx.channel();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                                        attrHelper.getPeerName(ch), frame.getClass().getSimpleName()));
        }

        // check for previous errors
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                                            attrHelper.getPeerName(ch)));
            }

            // do not close the channel
            return;
        }

        // anything other than text frames is invalid
        if (!(frame instanceof TextWebSocketFrame)) {
            log.info(String.format("Received unimplemented websocket frame class: ch=%s local=%s remote=%s peer=%s class=%s",
                                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                                        attrHelper.getPeerName(ch), frame.getClass().getSimpleName()));
            return;
        }

        TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
        String text = textFrame.text();

        // no-idle frames are allowed
        if (text.startsWith("NOIDLE")) {
            // Because this check comes before the init check, keep-alives are accepted before the
            // ServerInitMessage and never count as the first frame. For example, "NOIDLE" followed
            // by an init frame still initializes the channel.
            getRecver(ctx).recvNoIdle(text);
            return;
        }

        // if no first frame, expect proper first frame
        // otherwise expect protocol frame
        if (inboundServerConnection == null) {
            initialize(ctx, textFrame);
        }
        else {
            // A type the decoder does not recognise arrives as UnknownServerMessage and is only
            // logged. Any other class that is not an agent connect or disconnect message is
            // likewise only logged.
            ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);

            if (log.isDebugEnabled()) {
                log.debug(String.format("Recv: src=%s ch=%s msg=%s", remoteId, ctx.channel().id(), text));
            }

            if (msg instanceof AgentConnectMessage) {
                agentConnect((AgentConnectMessage) msg);
            }
            else if (msg instanceof AgentDisconnectMessage) {
                agentDisconnect((AgentDisconnectMessage) msg);
            }
            else if (msg instanceof UnknownServerMessage) {
                // unimplemented server message
                UnknownServerMessage m = (UnknownServerMessage) msg;

                log.info(String.format("Deserialized unimplemented server message type: ch=%s local=%s remote=%s peer=%s type=%s",
                                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                                            attrHelper.getPeerName(ch), m.getType()));
            }
            else {
                log.info(String.format("Deserialized unexpected server message class: ch=%s local=%s remote=%s peer=%s class=%s",
                                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                                            attrHelper.getPeerName(ch), msg.getClass().getName()));
            }
        }
    }


    /**
     * A null agent list in the message is replaced by an empty list, so the event always carries a
     * non-null list. remoteId is the id accepted in initialize.
     */
    private void agentConnect(AgentConnectMessage event) throws JSONException {
        List<AgentId> ids = event.getAgentIds();
        ids = (ids == null) ? Collections.emptyList() : ids;

        agentCommunicationManager.remoteAgentConnectionCreated(
                               new RemoteAgentConnectionCreationEvent(remoteId, ids));
    }


    /**
     * Same null-to-empty handling as agentConnect, reported as a destruction for the same remote
     * server.
     */
    private void agentDisconnect(AgentDisconnectMessage event) throws JSONException {
        List<AgentId> ids = event.getAgentIds();
        ids = (ids == null) ? Collections.emptyList() : ids;

        agentCommunicationManager.remoteAgentConnectionDestroyed(
                               new RemoteAgentConnectionDestructionEvent(remoteId, ids));
    }


    /**
     * Handles the first non-keep-alive text frame and rejects the channel, marking it insecure and
     * closing it, when the frame is not a ServerInitMessage or its id is null or differs from the
     * certificate identity. For example, certificate id A with init id B closes the channel. Only
     * after both checks pass are the reply sent, the connection created and the manager notified.
     */
    private void initialize(ChannelHandlerContext ctx, TextWebSocketFrame frame)
                throws MessageDeserializationException {
        Channel ch = ctx.channel();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
                                        ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch)));
        }

        // get certificate id
        ServerId certIdentity = attrHelper.getServerId(ctx);

        // decode first message to get id
        String text = frame.text();
        // A decode exception thrown here leaves every field unchanged, so inboundServerConnection
        // stays null.
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);

        if (!(msg instanceof ServerInitMessage)) {
            channelInsecure = true;
            log.error(String.format("Initial frame invalid frame: certId=%s",
                                        certIdentity));
            ch.close();
            return;
        }

        ServerId identity = ((ServerInitMessage) msg).getId();
        if ((identity == null) || !identity.equals(certIdentity)) {
            channelInsecure = true;
            log.error(String.format("Client certificate identity does not match identity in initial frame: id=%s certId=%s",
                                        identity, certIdentity));
            ch.close();
            return;
        }

        // initialize channel
        // send our id
        ServerInitMessage initMsg = new ServerInitMessage();
        initMsg.setId(localId);
        getSender(ctx).send(initMsg);

        // initialize
        remoteId = identity;
        // Once this is non-null, the next frame goes to protocol decoding and channelInactive will
        // report a destruction event.
        inboundServerConnection = serverConnectionFactory.create(identity, ch);

        // notify the agent manager that a new channel is created
        agentCommunicationManager.s2sServerConnectionCreated(
                               new S2SServerConnectionCreationEvent(inboundServerConnection));
    }


    /**
     * Built once from the first context passed in and cached in the field.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }


    /**
     * Same lazy, cached creation as getSender, used for both NOIDLE handling and message decoding.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromContext(ctx);
        }
        return recver;
    }
}
