package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryObject;
import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.agent.comm.api.GetCommandsRequest;
import com.torrotix.air.agent.comm.api.GetCommandsResult;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Keeps one web-socket connection to the server and reconnects with randomized backoff after
 * failures and closes. After the first message on a connection it asks the server for its commands
 * and resumes them, loading legacy recovery files only on the first such pass.
 */
public class AgentWSClient {

    /**
     * A class logger.
     */
    private static final Logger log = Logger.getLogger(AgentWSClient.class);

    /**
     * The ClientChannelFactory.
     */
    private final ClientChannelFactory clientChannelFactory;

    /**
     * Connections settings.
     */
    private final ServerConnectionInfo serverConnectionInfo;

    /**
     * A pool for scheduling tasks on a timer.
     */
    private final ScheduledExecutorService reconnectTimerPool;

    /**
     * The thread pool for performing commm function.
     */
    private final Executor commPool;

    /**
     * Service for command state machines.
     */
    private final CommandStateMachineService commandStateMachineService;

    /**
     * The API client.
     */
    private final ApiClient apiClient;

    /**
     * A randomizer.
     */
    private final Random random;

    /**
     * Whether the legacy recovery objects have already been loaded.
     */
    private final AtomicBoolean legacyRecoveryStarted;

    /**
     * The recovery directory where the agent search for commands to recover from
     * recovery files.
     */
    private final LegacyRecoveryDirectory recoveryDirectory;

    /**
     * The current timeout.
     */
    private int timeout;

    /**
     * Constructor.
     */
    public AgentWSClient(ClientChannelFactory clientChannelFactory,
                         ServerConnectionInfo serverConnectionInfo,
                         ScheduledExecutorService reconnectTimerPool,
                         Executor commPool,
                         CommandStateMachineService commandStateMachineService,
                         ApiClient apiClient,
                         LegacyRecoveryDirectory recoveryDirectory) {
        if (clientChannelFactory == null) {
            throw new NullPointerException("clientChannelFactory");
        }
        if (serverConnectionInfo == null) {
            throw new NullPointerException("serverConnectionInfo");
        }
        if (reconnectTimerPool == null) {
            throw new NullPointerException("reconnectTimerPool");
        }
        if (commPool == null) {
            throw new NullPointerException("commPool");
        }
        if (commandStateMachineService == null) {
            throw new NullPointerException("commandStateMachineService");
        }
        if (apiClient == null) {
            throw new NullPointerException("apiClient");
        }
        if (recoveryDirectory == null) {
            throw new NullPointerException("recoveryDirectory");
        }
        this.clientChannelFactory = clientChannelFactory;
        this.serverConnectionInfo = serverConnectionInfo;
        this.reconnectTimerPool = reconnectTimerPool;
        this.commPool = commPool;
        this.commandStateMachineService = commandStateMachineService;
        this.apiClient = apiClient;
        this.recoveryDirectory = recoveryDirectory;

        this.random = new Random();
        this.legacyRecoveryStarted = new AtomicBoolean();
    }

    /**
     * Starts the client.
     */
    public void start() throws Exception {
        // If the recovery directory cannot be created, start throws and no connection is
        // attempted.
        this.recoveryDirectory.createDiskDirectory();
        reconnect();
    }

    /**
     * Resets the reconnect timeout to be 0.
     */
    private synchronized void resetTimeout() {
        // After a reset, the next reconnect attempt runs at once, with no delay.
        timeout = 0;
    }

    /**
     * Increases the reconnect timeout exponentially.
     */
    private synchronized void increaseTimeout() {
        // the timeout will start at 5 seconds and increase exponentially
        if (timeout == 0) {
            // The ceiling goes 0, 5000, 10000, 20000, 40000, then 60000, since 80000 is capped.
            timeout = 5000;
        }
        else {
            timeout *= 2;
        }
        // if it exceeds 1 minute then max the timeout
        if (timeout > 60000) {
            timeout = 60000;
        }
    }

    /**
     * Delays a given runnable for the current timeout.
     * @param runnable The runnable.
     */
    private void doTimeout(Runnable runnable) {
        // t is the amount of time to wait
        int t;
        // t is a random amount of time from 0 to the current timeout
        synchronized (this) {
            t = timeout;
            if (t > 0) {
                // nextInt(t) picks 0 to t-1 ms, so the actual wait is random below the ceiling.
                t = random.nextInt(t);
            }
            // increase the timeout for the next time
            increaseTimeout();
        }

        if (t > 0) {
            log.info(String.format("Reconnecting in %d ms", t));
            reconnectTimerPool.schedule(runnable, t, TimeUnit.MILLISECONDS);
        }
        else {
            // A zero wait runs the connect on the calling thread, which may be a channel listener
            // or the caller of start.
            runnable.run();
        }
    }

    /**
     * Handles connect completion or failure.
     */
    private void connectComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("Connection complete", ch));
            // On success no reconnect is scheduled here. The close listener starts the next
            // attempt when this channel closes.
            ch.closeFuture().addListener(new ChannelCloseListener());
        }
        else {
            log.error(makeChannelMessage("Connection failed", ch), future.cause());

            // Mark the server connection path as bad with the failure cause.
            pathIsBad(ch, future.cause());

            // A connect failure goes straight back into the backoff sequence.
            reconnect();
        }
    }

    /**
     * Handles completion of the web-socket handshake -- succeeded or failed.
     */
    private void handshakeComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("Handshake complete", ch));
            // Backoff resets only after a completed handshake, not a bare connect. Repeated
            // handshake failures keep the delay growing.
            resetTimeout();
            pathIsGood(ch);
        }
        else {
            log.error(makeChannelMessage("Handshake failed", ch), future.cause());

            // Mark the server connection path as bad with the failure cause.
            pathIsBad(ch, future.cause());
        }
    }

    /**
     * Marks the path represented by the channel attribute as bad with the given
     * reason.
     */
    private void pathIsBad(Channel ch, Throwable reason) {
        // Channels with no path attribute are not reported as good or bad.
        ServerConnectionPath connectPath = UCDAttrKeys.getServerConnectionPath(ch);
        if (connectPath != null) {
            serverConnectionInfo.pathIsBad(connectPath, reason);
        }
    }

    /**
     * Marks the path represented by the channel attribute as good.
     */
    private void pathIsGood(Channel ch) {
        ServerConnectionPath connectPath = UCDAttrKeys.getServerConnectionPath(ch);
        if (connectPath != null) {
            serverConnectionInfo.pathIsGood(connectPath);
        }
    }

    /**
     * Starts a reconnect sequence.
     */
    private synchronized void reconnect() {

        // Find the best server connection path
        final ServerConnectionPath path = serverConnectionInfo.getPath();

        doTimeout(new Runnable() {
            public void run() {
                connect(path);
            }
        });
    }

    /**
     * Opens a channel on the given path and registers the channel listeners.
     */
    private void connect(ServerConnectionPath path) {
        log.info("Connecting to " + path.getWebSocketURI());

        // Listeners added to an already-completed Netty future are notified at once, so none of
        // the three events is missed.
        ClientChannel clientChannel = clientChannelFactory.create(path);

        // connection complete listener
        clientChannel.getConnectionFuture().addListener(new ConnectionCompleteListener());

        // handshake complete listener
        clientChannel.getWebSocketHandshakeFuture().addListener(new HandshakeCompleteListener());

        // first message listener
        clientChannel.getFirstMessageFuture().addListener(new FirstMessageListener());
    }

    /**
     * Handles an event when a channel is closed.
     */
    class ChannelCloseListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            reconnect();
        }
    }

    /**
     * Handles an event when an initial connection is attempted.
     */
    class ConnectionCompleteListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            connectComplete(future);
        }
    }

    /**
     * Handles an event when a handshake is complete. This can represent completion or failure.
     */
    class HandshakeCompleteListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            handshakeComplete(future);
        }
    }

    /**
     * Handles completion of the first message future by resuming in-flight commands.
     */
    class FirstMessageListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            // The listener runs whether or not the first-message future succeeded. The API call is
            // handed to the comm pool so it does not run on the listener's thread.
            commPool.execute(new ResumeInflightCommandsRunnable());
        }
    }

    /**
     * Executes the getCommands call.
     */
    class ResumeInflightCommandsRunnable implements Runnable {
        public void run() {
            resumeInflightCommands();
        }
    }

    /**
     * Makes a pretty connection message for logging.
     */
    private String makeChannelMessage(String msg, Channel ch) {
        if (ch == null) {
            return String.format("%s: no channel", msg);
        }
        else {
            InetSocketAddress local = (InetSocketAddress) ch.localAddress();
            InetSocketAddress remote = (InetSocketAddress) ch.remoteAddress();

            // include the connection endpoints only when both are known
            if (local != null && remote != null) {
                return String.format("%s: channel=%s uri=%s proxy=%s connection=%s:%d->%s:%d",
                        msg,
                        ch.id(),
                        ch.attr(UCDAttrKeys.ServerUri).get(),
                        ch.attr(UCDAttrKeys.ProxyAddress).get(),
                        getIP(local), local.getPort(),
                        getIP(remote), remote.getPort());
            }
            else {
                return String.format("%s: channel=%s uri=%s proxy=%s",
                        msg,
                        ch.id(),
                        ch.attr(UCDAttrKeys.ServerUri).get(),
                        ch.attr(UCDAttrKeys.ProxyAddress).get());
            }
        }
    }

    /**
     * Outputs the IP address using []'s around IPv6 addresses.
     */
    private String getIP(InetSocketAddress addr) {
        InetAddress a = addr.getAddress();
        // Using []'s around IPv6 addresses allow ports to be appended without ambiguity.
        return (a instanceof Inet6Address) ? ("[" + a.getHostAddress() + "]") : a.getHostAddress();
    }

    /**
     * Resumes inflight commands.
     */
    private void resumeInflightCommands() {
        try {
            // make the request
            GetCommandsRequest request = new GetCommandsRequest();
            GetCommandsResult result = apiClient.getCommands(request);
            // process the result
            if (result.isSuccess()) {
                // get the map of recovery objects if legacy recovery hasn't happened
                Map<UUID, LegacyRecoveryObject> recoveryObjects = getRecoveryObjects();
                // process each command state summary update
                for (AgentCommandStateSummary cmd : result.getCommands()) {
                    // get the recovery object
                    LegacyRecoveryObject ro = recoveryObjects.get(cmd.getId());
                    // update the state machine for this command summary
                    commandStateMachineService.updateStateMachine(
                        cmd.getId(), cmd.getState(), cmd.getStateVersion(), ro);
                }
                // mark recovery complete for all legacy recovery objects
                for (LegacyRecoveryObject ro : recoveryObjects.values()) {
                    // Every loaded file is deleted, including those whose command the server did
                    // not return. If an exception stops the loop, the remaining files stay on disk
                    // but are not read again in this process.
                    ro.recoveryComplete();
                }
            }
        }
        catch (Exception e) {
            // Nothing retries here; the next attempt comes with the next connection's first
            // message.
            log.error("Failed to resume inflight commands", e);
        }
    }

    /**
     * Returns the recovery objects if they haven't been retrieved.
     */
    private Map<UUID, LegacyRecoveryObject> getRecoveryObjects() {
        // getAndSet lets only the first caller load the files, even when two resumes overlap.
        if (legacyRecoveryStarted.getAndSet(true)) {
            return Collections.<UUID, LegacyRecoveryObject>emptyMap();
        }
        else {
            return recoveryDirectory.getLegacyRecoveryObjects();
        }
    }
}
