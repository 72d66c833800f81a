/*
 * Builds one agent WebSocket client per call to create, stacking its parts in order: TLS HTTP
 * clients, an API client on top of them, the command state machine factory and service using that
 * API client, the WebSocket frame factory and frame handlers, and finally a Netty channel factory
 * with its TLS context. Every part built in a call shares the pools, event loop group, connection
 * info and HTTP limits given to the constructor. Each call makes its own serializer, state machine
 * registry, HTTP clients and properties, so clients from one factory share only the constructor's
 * objects. The verifyServerIdentity flag controls host name checks on the HTTP side and is also
 * handed to the WebSocket pin handler factory.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.ChildProcessFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineRegistry;
import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.agent.comm.api.IOHelper;
import com.torrotix.air.agent.comm.api.PinningX509HostnameVerifier;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControl;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.plugin_command.runtime.ShellHelper;

import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Wires the WebSocket client of an agent (the "comm-2017" connection): its HTTP API client, its
 * command state machines and its Netty channel set-up, sharing the pools given here. The server's
 * certificate is checked against the key pinned for its host, not against a trust store.
 */
@SuppressWarnings("deprecation")
public class AgentWSClientFactory {

    /**
     * csmPool goes to the state machine service and csmProcessPool to the state machine factory;
     * commPool is shared by the service, the frame handlers and the returned client.
     */
    private final ExecutorService csmPool;
    private final ExecutorService csmProcessPool;
    private final ExecutorService commPool;
    private final ScheduledExecutorService reconnectTimerPool;
    private final ServerConnectionInfo connInfo;
    private final PlatformHelper platformHelper;
    private final EventLoopGroup group;
    private final RunnableAgentCommandFactory racFactory;
    /**
     * Caps applied to every HTTP client built by createHttpClient: total pooled connections, and
     * connections to any one route (scheme, host and port).
     */
    private final int maxHttpConnections;
    private final int maxHttpConnectionsPerRoute;
    private final AgentFeatures features;

    public AgentWSClientFactory(ExecutorService csmPool, ExecutorService csmProcessPool, ExecutorService commPool,
            ScheduledExecutorService reconnectTimerPool, ServerConnectionInfo connInfo, PlatformHelper platformHelper,
            EventLoopGroup group, RunnableAgentCommandFactory racFactory, int maxHttpConnections,
            int maxHttpConnectionsPerRoute, AgentFeatures features) {
        this.csmPool = csmPool;
        this.csmProcessPool = csmProcessPool;
        this.commPool = commPool;
        this.reconnectTimerPool = reconnectTimerPool;
        this.connInfo = connInfo;
        this.platformHelper = platformHelper;
        this.group = group;
        this.racFactory = racFactory;
        this.maxHttpConnections = maxHttpConnections;
        this.maxHttpConnectionsPerRoute = maxHttpConnectionsPerRoute;
        this.features = features;
    }

    /**
     * The pin directory feeds both the HTTP host name verifier and the WebSocket pin handler
     * factory, so API calls and the WebSocket are checked against the same pins per host.
     */
    public AgentWSClient create(AgentId agentId, String agentName, AgentControl agentControl, File agentHome,
            File workDir, CertificateKeyPair certKeyPair, PublicKeyPinDirectory pinDirectory,
            PropertiesCollector collector, AgentNetworkInfoLookup netInfoLookup,
            LegacyRecoveryDirectory recoveryDirectory, boolean verifyServerIdentity)
            throws GeneralSecurityException, SSLException {
        ProtocolSerializer serializer = new ProtocolSerializer();
        // With verifyServerIdentity the server's host name must match its certificate under
        // browser-compatible rules; without it any host name passes.
        X509HostnameVerifier hostNames = verifyServerIdentity
                ? SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
                : SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        // The main API client presents the agent's certificate and checks the server through the
        // pinning verifier; when identity checks are off, null is passed in place of the host name
        // verifier.
        CloseableHttpClient httpClient = createHttpClient(certKeyPair.getKeyManagers(),
                new PinningX509HostnameVerifier(pinDirectory, verifyServerIdentity ? hostNames : null));
        // The second client has no key managers, so it presents no client certificate, and gets
        // the plain host name verifier with no pinning verifier around it.
        CloseableHttpClient testHttpClient = createHttpClient(null, hostNames);
        ApiClient apiClient = new ApiClient(agentId, agentControl.getVersion(), connInfo, httpClient, testHttpClient,
                certKeyPair.getSubjectPrincipal(), serializer, new IOHelper());

        ChildProcessFactory cpFactory = new ChildProcessFactory(racFactory, ShellHelper.getInstance());
        // The registry is created here and passed only to the state machine factory, so each
        // client built by create keeps its own set of running commands.
        CommandStateMachineFactory csmFactory = new CommandStateMachineFactory(csmProcessPool,
                new CommandStateMachineRegistry(), cpFactory, apiClient);
        CommandStateMachineService csmService = new CommandStateMachineService(csmFactory, csmPool, commPool,
                apiClient);

        // One AgentProperties instance is shared by the frame factory and the frame handler
        // factory, so both read the same collected properties.
        AgentProperties properties = new AgentProperties(collector);
        // A random UUID and the current time are taken once per create call and held by this
        // client's frame factory.
        WebSocketFrameFactory frameFactory = new WebSocketFrameFactory(agentId, agentName, agentControl.getVersion(),
                properties, UUID.randomUUID(), System.currentTimeMillis(), agentHome, workDir, features,
                platformHelper, serializer);
        WebSocketFrameHandlerFactory frameHandlerFactory = new WebSocketFrameHandlerFactory(commPool, apiClient,
                properties, frameFactory, csmService, agentControl, serializer);

        // The Netty TLS context presents the agent's certificate and accepts any server chain,
        // leaving the server's identity to the pin handler factory passed to the initializer
        // below.
        SslContext sslContext = SslContextBuilder.forClient()
                .keyManager(certKeyPair.getKeyManagerFactory())
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();
        WebSocketInitializerFactory initializerFactory = new WebSocketInitializerFactory(sslContext,
                new PublicKeyPinHandlerFactory(pinDirectory, verifyServerIdentity));
        // The client handler factory joins the network info lookup with the frame handler factory,
        // linking incoming WebSocket frames to the command side built above.
        ClientChannelFactory channelFactory = new ClientChannelFactory(group, initializerFactory,
                new WebSocketClientHandlerFactory(netInfoLookup, frameHandlerFactory));

        // reconnectTimerPool and recoveryDirectory are used by no other object built here and go
        // straight to the client.
        return new AgentWSClient(channelFactory, connInfo, reconnectTimerPool, commPool, csmService, apiClient,
                recoveryDirectory);
    }

    /**
     * The server's certificate chain is accepted as it is; the host name verifier decides.
     */
    private CloseableHttpClient createHttpClient(KeyManager[] keyManagers, X509HostnameVerifier verifier)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager array, as for the test client, means no client certificate is
        // presented; a null SecureRandom lets the provider use its default source.
        context.init(keyManagers, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        // Both limits come from the constructor, so the main and test clients have the same caps
        // but separate connection pools.
        return HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(context, verifier))
                .setMaxConnTotal(maxHttpConnections)
                .setMaxConnPerRoute(maxHttpConnectionsPerRoute)
                .build();
    }
}
