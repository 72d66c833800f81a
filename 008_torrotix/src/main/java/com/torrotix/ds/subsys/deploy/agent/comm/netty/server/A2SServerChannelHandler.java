/*
 * Serves the server side of one inbound agent WebSocket channel. The first text frame other than a
 * keepalive must be an AgentInitMessage whose id equals the agent id read from the channel's
 * client certificate. On a match, the id is stored on the channel, a connection is registered with
 * the manager, and the server replies with its own identity. On a mismatch, the channel is marked
 * insecure and closed. Later frames are deserialized as AgentMessage and only logged. Idle events
 * close the channel or send keepalives, and channelInactive reports destruction only for
 * connections that were created.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.log4j.Logger;

/**
 * Handles a single inbound agent to server WebSocket connection.
 */
public class A2SServerChannelHandler
        extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final Logger log = Logger.getLogger(
        A2SServerChannelHandler.class);

    private final AgentCommunicationManager agentCommunicationManager;
    private final AgentConnectionFactory agentConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    private final ServerId localServerId;
    private final AttrHelper attrHelper;
    /**
     * Both helpers are built from the handler context on first use and then reused for the life of
     * the channel.
     */
    private SendHelper sender;
    private RecvHelper recver;
    /**
     * Assigned from the init frame before the certificate comparison, so after a mismatch it still
     * holds the unverified id.
     */
    private AgentId remoteId;
    /**
     * Non-null only after a successful initialize. It doubles as the "initialized" flag in
     * channelRead0 and channelInactive.
     */
    private AgentConnection agentConnection;
    /**
     * Once true, every later frame is discarded, including keepalives, until the close completes.
     */
    private boolean channelInsecure;

    public A2SServerChannelHandler(ServerId localServerId,
            AgentCommunicationManager agentCommunicationManager,
            AgentConnectionFactory agentConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory, AttrHelper attrHelper) {
        Objects.requireNonNull(localServerId);
        Objects.requireNonNull(agentCommunicationManager);
        Objects.requireNonNull(agentConnectionFactory);
        Objects.requireNonNull(recvHelperFactory);
        Objects.requireNonNull(sendHelperFactory);
        Objects.requireNonNull(attrHelper);
        this.localServerId = localServerId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.agentConnectionFactory = agentConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
        this.attrHelper = attrHelper;
    }

    AgentConnection getAgentConnection() {
        return agentConnection;
    }

    /**
     * Package-private. Replacing the connection also changes whether channelInactive reports a
     * destruction and whether the next frame is treated as initialization.
     */
    void setAgentConnection(AgentConnection agentConnection) {
        this.agentConnection = agentConnection;
    }

    boolean isChannelInsecure() {
        return channelInsecure;
    }

    void setChannelInsecure(boolean channelInsecure) {
        this.channelInsecure = channelInsecure;
    }

    AgentId getRemoteId() {
        return remoteId;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Remove only established connections from the connection manager
        if (agentConnection != null) {
            agentCommunicationManager.localAgentConnectionDestroyed(
                    new LocalAgentConnectionDestructionEvent(agentConnection));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx,
            Object evt) throws Exception {
        Channel ch = ctx.channel();
        // Handshake completion is only logged and falls through to be passed on. Idle events are
        // consumed by the return below.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            String uri = ((WebSocketServerProtocolHandler
                .HandshakeComplete) evt).requestUri();
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    attrHelper.getPeerName(ch), uri));
            }
        } else if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // Reader idle means nothing, keepalives included, arrived within the read timeout, so
            // the channel is dropped. Writer idle sends a NOIDLE so the agent sees traffic. Any
            // other idle state does nothing but is still consumed.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.info(String.format(
                    "Closing idle agent channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    attrHelper.getPeerName(ch)));
                ctx.close();
            } else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                        attrHelper.getPeerName(ch)));
                }
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            return;
        }

        ctx.fireUserEventTriggered(evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx,
            WebSocketFrame frame) throws Exception {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                attrHelper.getPeerName(ch),
                frame.getClass().getSimpleName()));
        }

        // This check comes before the frame-type and keepalive checks, so an insecure channel
        // ignores every frame.
        if (channelInsecure) {
            // Ignore frames on an insecure channel
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    attrHelper.getPeerName(ch)));
            }
            return;
        }

        // Non-text frames are logged and dropped without affecting initialization state.
        if (!(frame instanceof TextWebSocketFrame)) {
            log.info(String.format(
                "Received unimplemented websocket frame class:"
                + " ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                attrHelper.getPeerName(ch),
                frame.getClass().getSimpleName()));
            return;
        }
        String text = ((TextWebSocketFrame) frame).text();

        // Keepalives are handled before the initialization check, so one arriving first is not
        // mistaken for the AgentInitMessage.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }

        // Dispatch the first frame as a connection initialization handshake.
        // If initialization fails, close the channel.
        if (agentConnection == null) {
            // If the init frame cannot be deserialized, the exception leaves channelRead0 and
            // agentConnection stays null, so the next text frame is again treated as
            // initialization.
            initialize(ctx, text);
            return;
        }

        AgentMessage msg = getRecver(ctx).recv(
            AgentMessage.class, text);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Recv: src=%s ch=%s msg=%s",
                remoteId, ch.id(), text));
        }

        // After initialization, no message is forwarded anywhere: unimplemented types are logged
        // with their type name and everything else with its class name.
        if (msg instanceof UnknownAgentMessage) {
            var m = (UnknownAgentMessage) msg;
            log.info(String.format(
                "Deserialized unimplemented agent message type:"
                + " ch=%s local=%s remote=%s peer=%s type=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                attrHelper.getPeerName(ch), m.getType()));
        } else {
            log.info(String.format(
                "Deserialized unexpected agent message class:"
                + " ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                attrHelper.getPeerName(ch), msg.getClass().getName()));
        }
    }

    private void initialize(ChannelHandlerContext ctx, String frameText)
            throws MessageDeserializationException {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                attrHelper.getPeerName(ch)));
        }

        AgentInitMessage msg = getRecver(ctx).recv(
            AgentInitMessage.class, frameText);
        remoteId = msg.getId();
        AgentId certIdentity = attrHelper.getAgentId(ch);
        // A certificate without an agent id (null) compares unequal, so the channel is marked
        // insecure and closed.
        if (!remoteId.equals(certIdentity)) {
            channelInsecure = true;
            log.error(String.format(
                "Client certificate identity does not match identity in initial frame:"
                + " ch=%s frameid=%s certid=%s",
                ch.id(), remoteId, certIdentity));
            ch.close();
            return;
        }
        // The verified id is recorded on the channel before the connection exists, so later
        // readers of the channel attributes see only a certificate-confirmed id.
        attrHelper.setRemoteId(ch, remoteId);

        // The creation event is sent before the reply, so the manager already knows the connection
        // when the agent receives the server identity.
        agentConnection = agentConnectionFactory.create(remoteId, msg, ch);
        agentCommunicationManager.localAgentConnectionCreated(
            new LocalAgentConnectionCreationEvent(agentConnection));

        // Reply with the local server identity
        var asInitMsg = new AgentServerInitMessage();
        asInitMsg.setId(localServerId);
        getSender(ctx).send(asInitMsg);
        log.info(String.format("Initialized agent channel: id=%s ch=%s"
            + " local=%s remote=%s ver=%s invoc=%s invoct=%d hwfp=%s ip=%s"
            + " port=%d hwaddr=%s dir={%s} pid=%d features=%s relay=%s",
            remoteId, ch.id(), ch.localAddress(), ch.remoteAddress(),
            msg.getVersion(), msg.getInvocationId(), msg.getInvocationTime(),
            msg.getHardwareFingerprint(), msg.getIp(), msg.getPort(),
            msg.getHardwareAddress(), msg.getAgentHome(), msg.getPid(),
            msg.getFeatures(), msg.getRelayInfo()));
    }

    /**
     * Lazily creates the send helper, which is shared by the init reply and the idle keepalives.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }

    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromContext(ctx);
        }
        return recver;
    }
}
