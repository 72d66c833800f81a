/*
 * Drives one agent WebSocket connection after the handshake: handshakeComplete sends the agent's
 * init frame, and frameReceived processes each incoming text frame. The handler holds state. Until
 * a valid AgentServerInitMessage arrives it accepts nothing else, and a wrong first message marks
 * the channel insecure, closes it and causes later frames to be dropped. After initialization,
 * command state and log-mode updates go straight to the CommandStateMachineService, and restart or
 * shutdown go straight to AgentControl. Property uploads, connection tests and upgrades run on the
 * commPool executor because they make ApiClient calls. getFirstMessageFuture exposes a promise
 * that completes once the server has identified itself.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.agent.comm.api.GetUpgradeJarRequest;
import com.torrotix.air.agent.comm.api.GetUpgradeJarResult;
import com.torrotix.air.agent.comm.api.SetAgentPropertiesRequest;
import com.torrotix.air.agent.comm.api.SetAgentPropertiesResult;
import com.torrotix.air.agent.comm.api.SetCommTestResultRequest;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class WebSocketFrameHandler {

    private static final Logger log = Logger.getLogger(WebSocketFrameHandler.class);

    private final Executor commPool;
    private final ApiClient client;
    private final AgentProperties properties;
    private final WebSocketFrameFactory wsfFactory;
    private final CommandStateMachineService csmService;
    private final AgentControl agentControl;
    private final ProtocolSerializer serializer;

    /**
     * Set as soon as the first server message is rejected; from then on frameReceived discards
     * every frame without parsing it.
     */
    private boolean channelInsecure;
    /**
     * Becomes true after a valid AgentServerInitMessage; until then each parsed frame is checked
     * as the server's init message.
     */
    private boolean initialized;
    /**
     * Created lazily by getFirstMessageFuture and completed successfully when the server init
     * message is accepted.
     */
    private ChannelPromise firstMessageFuture;

    public WebSocketFrameHandler(
            Executor commPool,
            ApiClient client,
            AgentProperties properties,
            WebSocketFrameFactory wsfFactory,
            CommandStateMachineService csmService,
            AgentControl agentControl,
            ProtocolSerializer serializer) {
        // A null dependency throws NullPointerException here, so a misconfigured handler fails at
        // construction instead of in the middle of handling a frame.
        commPool.getClass();
        client.getClass();
        properties.getClass();
        wsfFactory.getClass();
        csmService.getClass();
        agentControl.getClass();
        serializer.getClass();

        this.commPool = commPool;
        this.client = client;
        this.properties = properties;
        this.wsfFactory = wsfFactory;
        this.csmService = csmService;
        this.agentControl = agentControl;
        this.serializer = serializer;
    }

    public void handshakeComplete(ChannelHandlerContext ctx) throws Exception {

        Channel ch = ctx.channel();

        // If the relay id attribute was never set, get returns null and the init message carries
        // no relay info.
        RelayId relayId = ch.attr(UCDAttrKeys.ProxyRelayId).get();
        // The agent's init frame goes out as soon as the handshake completes; write closes the
        // channel if sending fails.
        write(ch, wsfFactory.createAgentInitMessageFrame(ch.localAddress(), relayId));
    }

    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame) throws Exception {
        final Channel ch = ctx.channel();

        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding message on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));
            }

            return;
        }

        String text = textFrame.text();
        // Discard server idle messages
        if (text.startsWith("NOIDLE")) {
            if (log.isDebugEnabled()) {
                log.debug("Received " + text);
            }
            return;
        }

        // Every other text is parsed as an AgentMessage, and the concrete subclass returned
        // decides which branch below handles it.
        AgentMessage msg = serializer.deserialize(AgentMessage.class, text);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received message: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx), msg.getClass().getSimpleName()));
        }

        // The first parsed message must be an AgentServerInitMessage with a non-null server id.
        // Either failure sets channelInsecure before closing the channel, so frames already on
        // their way are dropped rather than processed.
        if (!initialized) {
            if (!(msg instanceof AgentServerInitMessage)) {
                log.error(String.format("Server failed to send proper initial: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));

                channelInsecure = true;
                ch.close();
                return;
            }

            ServerId serverId = ((AgentServerInitMessage) msg).getId();
            if (serverId == null) {
                log.error(String.format("Server failed to identify itself: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));

                channelInsecure = true;
                ch.close();
                return;
            }

            log.info(String.format("Connected to server: ch=%s local=%s remote=%s peer=%s server=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx), serverId));

            // The server id is stored through UCDAttrKeys before the promise completes, so code
            // waiting on the promise can read it.
            UCDAttrKeys.setServerId(ctx, serverId);

            getFirstMessageFuture(ch).setSuccess();
            initialized = true;
            return;
        }

        // Command state and log-mode updates are applied directly on the thread delivering frames,
        // in the order the frames arrive.
        if (msg instanceof CommandStateChangeMessage) {
            // Command state update from server
            CommandStateChangeMessage m = (CommandStateChangeMessage) msg;
            csmService.updateStateMachine(m.getCommandId(), m.getNewState(), m.getNewStateVersion(), null);
        }
        else if (msg instanceof CommandLogStreamingModeMessage) {
            // Log stream mode update from server
            CommandLogStreamingModeMessage m = (CommandLogStreamingModeMessage) msg;
            csmService.setLogStreamingMode(m.getCommandId(), m.isLogStreamingMode());
        }
        else if (msg instanceof PropertyCookieMismatchMessage) {
            // Server is requesting current agent properties
            commPool.execute(new Runnable() {
                @Override public void run() {
                    setAgentProperties();
                }
            });
        }
        else if (msg instanceof AgentConnectionTestMessage) {
            // New comm test
            final AgentConnectionTestMessage m = (AgentConnectionTestMessage) msg;
            commPool.execute(new Runnable() {
                @Override public void run() {
                    testAgentCommunication(m.getTestFileDownloadUrl(), m.getServerTestStart());
                }
            });
        }
        else if (msg instanceof AgentRestartMessage) {
            // Restart and shutdown are invoked synchronously on the receiving thread.
            restartAgent();
        }
        else if (msg instanceof AgentShutdownMessage) {
            shutdownAgent();
        }
        else if (msg instanceof AgentUpgradeMessage) {
            final AgentUpgradeMessage m = (AgentUpgradeMessage) msg;
            commPool.execute(new Runnable() {
                @Override public void run() {
                    upgradeAgent(m.getUpgradeJarUrl());
                }
            });
        }
        else if (msg instanceof UnknownAgentMessage) {
            UnknownAgentMessage m = (UnknownAgentMessage) msg;
            log.info("Deserialized unimplemented agent message type: " + m.getType());
        }
        else {
            log.info("Deserialized unexpected agent message class: " + msg.getClass().getName());
        }
    }

    /**
     * Sends the whole current property set. An unsuccessful status is turned into an exception so
     * that it and any API failure end in the same error log, and nothing propagates to the
     * executor.
     */
    private void setAgentProperties() {
        try {
            SetAgentPropertiesRequest request = new SetAgentPropertiesRequest();
            request.setProperties(properties);
            SetAgentPropertiesResult result = client.setAgentProperties(request);
            if (!result.isSuccess()) {
                throw new RuntimeException("invalid status " + result.getStatus());
            }

            log.debug("PROPERTIES SET " + properties.getPropertyCookie());
        }
        catch (Throwable t) {
            log.error("Error setting agent properties", t);
        }
    }

    /**
     * Synchronized so that concurrent callers share one promise. The first call creates it from
     * the given channel, and later calls return that same instance whatever channel they pass.
     */
    synchronized ChannelPromise getFirstMessageFuture(Channel ch) {
        if (firstMessageFuture != null) {
            return firstMessageFuture;
        }

        return firstMessageFuture = ch.newPromise();
    }

    /**
     * Times the agent's download of the test URL, from testStart to the end timestamp taken just
     * before reporting. The WebSocket and agent API results are reported as the fixed value OK,
     * and the server's own start time is echoed back.
     */
    private void testAgentCommunication(String url, long serverTestStart) {
        log.info("Received connection test request from server");
        long testStart = System.currentTimeMillis();
        String result = client.testFileDownload(url);
        SetCommTestResultRequest request = new SetCommTestResultRequest();
        request.setApiTestUrl(url);
        request.setWebsocketTestResult("OK");
        request.setApiTestResult(result);
        request.setAgentApiTestResult("OK");
        request.setServerTestStart(serverTestStart);
        request.setAgentTestStart(testStart);
        request.setAgentTestEnd(System.currentTimeMillis());
        try {
            client.setCommTestResult(request);
        }
        catch (Exception e) {
            log.error("Connection test failed", e);
        }
    }

    private void restartAgent() {
        log.info("Received restart request from server");
        agentControl.restart();
    }

    private void shutdownAgent() {
        log.info("Received shutdown request from server");
        agentControl.shutdown();
    }

    /**
     * Downloads the jar to air-agentupgrade.jar, a relative path resolved against the process
     * working directory, and calls agentControl.upgrade only on success. A failure is logged as
     * local when a cause is present, and otherwise as remote with the status code.
     */
    private void upgradeAgent(String upgradeJarUrl) {
        log.info("Received upgrade request from server");
        try {
            File upgradeJarDestination = new File("air-agentupgrade.jar");
            GetUpgradeJarRequest request = new GetUpgradeJarRequest();
            request.setUpgradeJarUrl(upgradeJarUrl);
            request.setUpgradeJarDestination(upgradeJarDestination);
            log.info("Downloading upgrade...");
            GetUpgradeJarResult result = client.getUpgradeJar(request);
            if (result.isSuccess()) {
                agentControl.upgrade();
            }
            else {
                Throwable cause = result.getLocalFailureCause();
                if (cause != null) {
                    log.error("Agent upgrade failed because of local error", cause);
                }
                else {
                    log.error("Agent upgrade failed because of remote error: code " + result.getStatus());
                }
            }
        }
        catch (IOException e) {
            log.error("Agent upgrade failed", e);
        }
    }

    /**
     * On a failed write, FIRE_EXCEPTION_ON_FAILURE passes the cause down the pipeline as an
     * exception event, and CLOSE_ON_FAILURE then closes the channel.
     */
    private void write(Channel ch, Object msg) {
        ch.writeAndFlush(msg)
                .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }
}
