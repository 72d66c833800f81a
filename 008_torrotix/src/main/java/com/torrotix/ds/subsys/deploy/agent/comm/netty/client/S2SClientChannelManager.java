/*
 * Keeps an outbound WebSocket connection open to each known server other than the local one, and
 * reconnects after any close. One Reconnector per remote server id is created on first request and
 * kept in a concurrent map. An explicit request, made for all known servers at startup or for one
 * server on a connection creation event, refreshes that Reconnector's URI, resets its back-off and
 * connects unless it is already connecting or connected. Channel listeners move each Reconnector
 * through its states, and a close schedules the next attempt with a randomized, doubling back-off.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;

import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class S2SClientChannelManager implements AgentCommunicationManager.ServerConnectionListener
{
    private static final Logger log = Logger.getLogger(S2SClientChannelManager.class);

    /**
     * NEW before any attempt; SLEEPING while a reconnect is scheduled; CONNECTING from the start
     * of an attempt until TCP connect succeeds; CONNECTED after that; CLOSED once a connecting or
     * connected channel closes.
     */
    enum ReconnectorState
    {
        NEW,
        SLEEPING,
        CONNECTING,
        CONNECTED,
        CLOSED
    }

////////////////////////////////////////////////////////////////////////////////////////////////

    private final S2SClientChannelWrapperFactory clientChannelFactory;

    private final EventLoopGroup workerGroup;

    private final ServerId localId;

    private final KnownServerSet knownServerSet;

    /**
     * Holds at most one Reconnector per remote server id; entries are never removed.
     */
    private final ConcurrentMap<ServerId, Reconnector> serverId2reconnector;

////////////////////////////////////////////////////////////////////////////////////////////////

    public S2SClientChannelManager(S2SClientChannelWrapperFactory clientChannelFactory,
            EventLoopGroup workerGroup, ServerId localId, KnownServerSet knownServerSet)
    {
        clientChannelFactory.getClass();

        workerGroup.getClass();
        localId.getClass();
        knownServerSet.getClass();
        this.clientChannelFactory = clientChannelFactory;
        this.workerGroup = workerGroup;
        this.localId = localId;
        this.knownServerSet = knownServerSet;
        this.serverId2reconnector = new ConcurrentHashMap<>();
    }

////////////////////////////////////////////////////////////////////////////////////////////////

    public void connectToKnownServerServers()
    {
        // connectToServer skips the local id, so listing this server in the known set is harmless.
        for (KnownServer ks: knownServerSet) {
            connectToServer(ks.getServerId());
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////

    private void connectToServer(ServerId serverId)
    {
        serverId.getClass();

        // A server never opens a connection to itself.
        if (serverId.equals(localId)) {
            return;
        }

        KnownServer ks = knownServerSet.getKnownServer(serverId);
        // Every id reaching here must be in the known set; an unknown id is treated as a bug and
        // throws.
        if (ks == null) {
            throw new RuntimeException(
                    "BUG: request to connect to unknown server: serverId="+serverId);
        }
        URI uri = ks.getUri();

        Reconnector conn = serverId2reconnector.get(ks.getServerId());
        if (conn == null) {
            // computeIfAbsent ensures that concurrent first requests for one id end up with a
            // single Reconnector.
            conn = serverId2reconnector.computeIfAbsent(serverId, (id) -> new Reconnector(id, uri));
        }
        // The URI is refreshed on every request, so a changed address in the known set is used
        // from the next attempt on.
        conn.setPeerUri(uri);
        conn.connect();
    }

    @Override
    public void serverConnectionCreated(S2SServerConnectionCreationEvent event)
    {
        log.info("Server connection creation event: serverId="+event.getRemoteServerId());
        connectToServer(event.getRemoteServerId());
    }

    /**
     * Handles reconnect behaviour for the client channel to a given server.
     */
    class Reconnector
    {
        private final ServerId peerId;

////////////////////////////////////////////////////////////////////////////////////////////////

        private volatile URI peerUri;

        private final Random random;

        /**
         * Upper bound in ms, exclusive, for the next random delay; 0 means the next delay is 0.
         * Guarded by this instance's lock.
         */
        private int reconnectDelayLimit;

        /**
         * Every change happens in a synchronized method; volatile so unsynchronized reads, such as
         * the log in connect(), see the current value.
         */
        private volatile ReconnectorState state;

        /**
         * Guarded by this instance's lock.
         */
        private ScheduledFuture<?> reconnectFuture;

////////////////////////////////////////////////////////////////////////////////////////////////

        Reconnector(ServerId peerId, URI peerUri)
        {
            peerId.getClass();
            peerUri.getClass();
            this.peerId = peerId;
            this.peerUri = peerUri;
            random = new Random();
            state = ReconnectorState.NEW;
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        void setPeerUri(URI peerUri)
        {
            peerUri.getClass();
            this.peerUri = peerUri;
        }

        void connect()
        {
            // 0 delay to skip back-off logic on first reconnect
            log.info(String.format("Explicit connect request: serverId=%s state=%s",
                    peerId, state));
            // Example after the reset: the first close gives delay 0 and sets the limit to 5000,
            // and the next close gives a delay from 0 to 4999.
            resetReconnectDelay();
            connectNow();
        }

        private void connectNow()
        {
            // If an attempt is already in progress or connected, nothing happens, so duplicate
            // requests never open a second channel.
            if (!setConnecting()) {
                return;
            }

            log.info(String.format("Connecting to %s", peerUri));
            // Listeners are attached after the connect starts; Netty notifies a listener added to
            // a future that is already done, so no outcome is missed.
            attachTo(clientChannelFactory.create(localId, peerId, peerUri, workerGroup));
        }

        private void attachTo(S2SClientChannel wrapper)
        {
            wrapper.addConnectListener((future)->{
                if (future.isSuccess()) {
                    // Connect failure is not handled here; the state stays CONNECTING until the
                    // close listener runs.
                    setConnected();
                }
            });

            wrapper.addWebSocketHandshakeListener((future)->{
                if (future.isSuccess()) {
                    // Only a completed WebSocket handshake resets the back-off. A TCP connect
                    // alone does not, so a peer that accepts TCP but fails the handshake gets
                    // growing delays.
                    resetReconnectDelay();
                }
            });

            wrapper.addCloseListener((future)->{
                // setClosed is true only from CONNECTING or CONNECTED, so a close that finds any
                // other state schedules nothing.
                if (setClosed()) {
                    connectWithDelay();
                }
            });
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        private void connectWithDelay() {
            int reconnectDelay = computeReconnectDelay();
            // A delay of 0, the first reconnect after a reset, connects at once without
            // scheduling.
            if (reconnectDelay > 0) {
                scheduleReconnect(reconnectDelay);
            } else {
                connectNow();
            }
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        private synchronized int computeReconnectDelay()
        {
            int result;
            if (reconnectDelayLimit > 0) {
                result = random.nextInt(reconnectDelayLimit);
                reconnectDelayLimit *= 2;
                if (reconnectDelayLimit > 60000) {
                    reconnectDelayLimit = 60000;
                }
            }
            else {
                result = 0;
                reconnectDelayLimit = 5000;
            }
            return result;
        }

        private synchronized void resetReconnectDelay()
        {
            reconnectDelayLimit = 0;
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        private synchronized void scheduleReconnect(int delay)
        {            
            if (state == ReconnectorState.CONNECTED || state == ReconnectorState.CONNECTING) {
                return;
            }
            // Only one reconnect may be pending; setConnecting clears this field before each
            // attempt, so a leftover value breaks that rule and throws.
            if (reconnectFuture != null) {
                throw new RuntimeException("reconnect future is not null");
            }
            log.info(String.format("Reconnecting to %s in %d ms", peerUri, delay));
            reconnectFuture = workerGroup.schedule(this::connectNow, delay, TimeUnit.MILLISECONDS);
            state = ReconnectorState.SLEEPING;
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        private synchronized boolean setConnecting()
        {
            // NEW, SLEEPING and CLOSED may all start an attempt; any pending scheduled reconnect
            // is cancelled so that only this attempt runs.
            if (state == ReconnectorState.CONNECTING || state == ReconnectorState.CONNECTED) {
                return false;
            }
            state = ReconnectorState.CONNECTING;
            cancelReconnectFuture();
            return true;
        }

        private synchronized boolean setConnected()
        {
            if (state == ReconnectorState.CLOSED) {
                // Was closed while connect in-progress (and handshake pending)
                return false;
            }
            // Reaching here in any state but CONNECTING, or with a scheduled reconnect still
            // recorded, breaks the state machine and throws.
            if (state != ReconnectorState.CONNECTING) {
                throw new RuntimeException("state is not connecting");
            }
            if (reconnectFuture != null) {
                throw new RuntimeException("reconnect future is not null");
            }
            state = ReconnectorState.CONNECTED;
            return true;
        }

        private synchronized boolean setClosed()
        {
            // From NEW, SLEEPING or CLOSED the close is ignored and false is returned, so no extra
            // reconnect is scheduled.
            if (state == ReconnectorState.CONNECTING || state == ReconnectorState.CONNECTED) {
                state = ReconnectorState.CLOSED;
                return true;
            }
            return false;
        }

////////////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Get rid of a previously scheduled task (if any) to reconnect.
         */
        private void cancelReconnectFuture()
        {
            // The caller must hold this Reconnector's lock; setConnecting is the only caller.
            assert Thread.holdsLock(this);
            ScheduledFuture<?> scheduled = reconnectFuture;
            if (scheduled != null) {
                reconnectFuture = null;
                // cancel(false) never interrupts. It returns false when the task has already run
                // or is running, which is the case when the scheduled connectNow itself reaches
                // setConnecting.
                if (scheduled.cancel(false)) {
                    log.info("Canceled scheduled reconnect");
                }
                else {
                    log.info("Scheduled reconnect fired before cancellation");
                }
            }
        }
////////////////////////////////////////////////////////////////////////////////////////////////
    }
////////////////////////////////////////////////////////////////////////////////////////////////
}
