/*
 * Runs the client side of a server-to-server WebSocket link. After the handshake it sends the
 * local server identity, then expects the peer's first real frame to be a ServerInitMessage
 * carrying the expected remote identity. Only after that match does it register the channel with
 * the communication manager, tying deregistration to channel close. From then on, wrapped agent
 * messages are handed to the manager for local delivery and all other messages are only logged.
 * Send and receive helpers are built from the channel on first use and reused afterwards.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.apache.log4j.Logger;

/**
 * Receives a series of WebSocket frames from a server to server client
 * connection.
 */
public class S2SClientFrameListener {
    private static final Logger log = Logger.getLogger(S2SClientFrameListener.class);

    private final ServerId localId;
    private final ServerId remoteId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SClientConnectionFactory clientConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    /**
     * Both helpers stay null until first needed and are then cached, so they remain bound to the
     * first channel this listener was used with.
     */
    private SendHelper sender;
    private RecvHelper recver;
    /**
     * Becomes true only after the identity check passes and registerConnection has run, so no
     * frame is forwarded before the peer proves its identity.
     */
    private boolean registered;
    /**
     * Set when the initial frame is rejected, so frames that arrive while the close is still in
     * progress are dropped instead of being checked as an initial frame again.
     */
    private boolean closing;

    public S2SClientFrameListener(ServerId localId, ServerId remoteId,
            AgentCommunicationManager agentCommunicationManager,
            S2SClientConnectionFactory clientConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        Objects.requireNonNull(localId);
        Objects.requireNonNull(remoteId);
        Objects.requireNonNull(agentCommunicationManager);
        Objects.requireNonNull(clientConnectionFactory);
        Objects.requireNonNull(recvHelperFactory);
        Objects.requireNonNull(sendHelperFactory);

        this.localId = localId;
        this.remoteId = remoteId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.clientConnectionFactory = clientConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
    }

    /**
     * Opens the identity exchange: the peer is expected to answer with its own ServerInitMessage,
     * which frameReceived checks against remoteId.
     */
    public void websocketHandshakeComplete(ChannelHandlerContext ctx)
            throws Exception {
        var event = new ServerInitMessage();
        event.setId(localId);
        getSender(ctx).send(event);
    }

    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame)
            throws Exception {
        String text = textFrame.text();
        // Keepalive frames are handled before the closing check and never go through ServerMessage
        // deserialization, so they are processed even on a closing channel.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }

        if (closing) {
            // Ignore frames on a closing channel
            if (log.isDebugEnabled()) {
                log.debug("Discarded frame on closing channel");
            }
            return;
        }

        ServerMessage msg = getRecver(ctx).recv(
            ServerMessage.class, text);

        // The first non-keepalive frame decides the channel. If it is any other message type, or a
        // ServerInitMessage whose id is not remoteId, the channel is closed with nothing
        // registered.
        if (!registered) {
            if (!(msg instanceof ServerInitMessage)) {
                closing = true;
                log.error(String.format(
                    "Initial frame invalid frame: expectId=%s", remoteId));
                ctx.channel().close();
                return;
            }

            ServerId id = ((ServerInitMessage) msg).getId();
            if (!remoteId.equals(id)) {
                closing = true;
                log.error(String.format(
                    "Server identity does not match expected identity:"
                        + " expectId=%s actualId=%s",
                    remoteId, id));
                ctx.channel().close();
                return;
            }

            // Registration happens before the flag is set. The init message itself is consumed
            // here and never forwarded.
            registerConnection(ctx);

            registered = true;
            return;
        }

        // After registration, only wrapped agent messages have an effect: their destination and
        // payload go to the manager for local delivery.
        if (msg instanceof AgentMessageWrapperMessage) {
            var m = (AgentMessageWrapperMessage) msg;
            agentCommunicationManager.sendLocally(m.getDestination(),
                    m.getMessage());
        } else if (msg instanceof UnknownServerMessage) {
            var m = (UnknownServerMessage) msg;
            log.info("Deserialized unimplemented server message type: "
                    + m.getType());
        } else {
            log.info("Deserialized unexpected server message class: "
                    + msg.getClass().getName());
        }
    }

    /**
     * Called at most once per listener, because frameReceived sets registered right after it. The
     * creation event is paired with one destruction event, which the close-future listener fires
     * whenever the channel closes.
     */
    private void registerConnection(ChannelHandlerContext ctx) {
        var channel = ctx.channel();
        var connection = clientConnectionFactory.create(remoteId, channel);
        agentCommunicationManager.s2sClientConnectionCreated(
            new S2SClientConnectionCreationEvent(connection));

        // Add a deregistration task for channel close
        channel.closeFuture().addListener(
            (f) -> agentCommunicationManager.s2sClientConnectionDestroyed(
                new S2SClientConnectionDestructionEvent(connection)));
    }

    /**
     * Lazily creates the receive helper from the context's channel and reuses it for every later
     * frame.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromChannel(ctx.channel());
        }
        return recver;
    }

    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromChannel(ctx.channel());
        }
        return sender;
    }
}
