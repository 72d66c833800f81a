/*
 * Starts this node's agent communication endpoint. start() first runs a database operation that
 * syncs the stored server records into an in-memory known-server set. It then binds a Netty server
 * on the configured port, and the supplied channel initializer builds the pipeline of each
 * accepted connection. When the local server record is missing it is created, its pinned server
 * and client keys are replaced from the given certificates, and every stored server is added to
 * the known-server set. Outbound connections to those servers are a separate call through the
 * client channel manager. stop() closes the bound socket and then shuts down both event loop
 * groups.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Agent communication system.
 *
 */
public class AgentCommunicationSystem {

    private static final Logger log = Logger.getLogger(AgentCommunicationSystem.class);

    private final int port;

    private final String host;

    private final ServerId localId;

    private final ServerChannelInitializer serverChannelInitializer;

    private final KnownServerSet knownServerSet;

    private final DBOperator dbOperator;

    private final X509Certificate serverCertificate;

    private final X509Certificate clientCertificate;

    private final S2SClientChannelManager clientChannelManager;

    private final EventLoopGroup bossGroup;

    private final EventLoopGroup workerGroup;

    /**
     * Set only by start(), so it stays null until then; stop() uses that null to tell that nothing
     * was bound.
     */
    private ChannelFuture bindFuture;

    // constructors

    public AgentCommunicationSystem(int port,
            String host,
            ServerId localId,
            ServerChannelInitializer serverChannelInitializer,
            S2SClientChannelManager clientChannelManager,
            KnownServerSet knownServerSet,
            DBOperator dbOperator,
            EventLoopGroup bossGroup,
            EventLoopGroup workerGroup,
            X509Certificate serverCertificate,
            X509Certificate clientCertificate) {
        // Each getClass() call throws NullPointerException for a null argument, so construction
        // fails before any field is assigned; port and the two certificates are not checked here.
        host.getClass();
        localId.getClass();
        serverChannelInitializer.getClass();
        clientChannelManager.getClass();
        knownServerSet.getClass();
        dbOperator.getClass();
        bossGroup.getClass();
        workerGroup.getClass();

        this.port = port;
        this.host = host;
        this.localId = localId;
        this.serverChannelInitializer = serverChannelInitializer;
        this.clientChannelManager = clientChannelManager;
        this.knownServerSet = knownServerSet;
        this.dbOperator = dbOperator;
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
        this.serverCertificate = serverCertificate;
        this.clientCertificate = clientCertificate;
    }

    // public methods

    public void connectToKnownServerServers() {
        // The client manager reads the known-server set that start() fills, so calling this before
        // start() sees only the servers already in that set.
        clientChannelManager.connectToKnownServerServers();
    }

    public void start() throws Exception {
        // The database step runs synchronously and ends before the bind, so the known-server set
        // is filled before any inbound connection can be accepted.
        initDatabase();

        initNetworkServer();
    }

    public void stop() throws Exception {
        if (bindFuture != null) {
            // Wait until the server socket is closed.
            Channel ch = bindFuture.await().channel();
            // await() blocks until the bind attempt completes; the listening channel is then
            // closed and sync() waits until the close has finished.
            ch.close();
            ch.closeFuture().sync();
        }

        if (bossGroup != null) {
            // shutdownGracefully() returns at once without waiting for the group's threads to end.
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    // private methods

    private void initDatabase() {
        dbOperator.runSync(null, new ServerConfigInitializer());
    }

    private void initNetworkServer() {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(serverChannelInitializer);

        // bind() returns immediately, so a bind failure such as a port already in use is seen only
        // through this future, which stop() later awaits.
        bindFuture = b.bind(port);
    }

    // inner classes

    class ServerConfigInitializer implements DBOperation {

        ServerConfigInitializer() {
        }

        @Override
        public void transaction(TxContext ctx)
                throws Exception {
            ServerFactory serverFactory = FactoryLookup.getServerFactory();

            // Get all the known Servers.
            List<Server> servers = serverFactory.getServers();
            // Keyed by server id, so if two records share an id the later one in the list wins.
            Map<ServerId, Server> map = new HashMap<ServerId, Server>();
            for (Server s : servers) {
                map.put(s.getServerId(), s);
            }

            // Find the local server, create it if it is not there.
            Server me = map.get(localId);
            if (me == null) {
                URI uri = new URI("wss", null, host, port, null, null, null);

                me = serverFactory.createServer(localId, uri);
                map.put(me.getServerId(), me);
            }

            // Both pins of the local record are given the keys of the certificates passed to the
            // constructor, so each start pins the certificates loaded at that time.
            PublicKeyPinHelper serverHelper = new PublicKeyPinHelper(me.getServerPublicKeyPin());
            serverHelper.replacePinnedPublicKeyAndCertificate(serverCertificate);

            PublicKeyPinHelper clientHelper = new PublicKeyPinHelper(me.getClientPublicKeyPin());
            clientHelper.replacePinnedPublicKeyAndCertificate(clientCertificate);

            // Sync the KnownServers with the Servers information.
            for (Server s : map.values()) {
                // Every stored server, including a local record created just above, is added to
                // the known set.
                knownServerSet.addKnownServer(new KnownServer(s.getServerId(),
                        s.getUri()));
            }

            ctx.flush();
        }

        @Override
        public void transactionSuccess() {
            // Nothing to do.
        }

        @Override
        public void transactionFailure(Throwable error) {
            log.error("Failed to synchronize server records", error);
        }

        @Override
        public boolean retryOnFailure(Throwable error) {
            // A constraint violation makes the whole transaction run again, which re-reads the
            // server list, so a record inserted in the meantime is found by map.get instead of
            // being created a second time; other errors use the DBOperation default.
            if (error instanceof ConstraintViolationException) {
                return true;
            }

            return DBOperation.super.retryOnFailure(error);
        }
    }
}
