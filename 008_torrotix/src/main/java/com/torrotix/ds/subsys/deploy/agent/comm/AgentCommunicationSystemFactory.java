/*
 * Builds an AgentCommunicationSystem that is ready to start. It loads the server and client
 * certificate key pairs and creates the two Netty event loop groups. It then wires one
 * ProtocolSerializer, one DBOperator and one transaction manager wrapper into the managers and
 * handler factories. Inbound connections get a TLS server context and a switch handler factory
 * that holds the API, agent-to-server and server-to-server handler factories. Outbound
 * server-to-server links use a client TLS context and go through the client channel manager. As a
 * side effect, create() registers the command and message services in the global ServiceRegistry
 * before returning a system that has not yet been started.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.persistence.database.UDTxManagerWrapper;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentStatusManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.MissedAgentCommandResender;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ServerStateFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelWrapperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientFrameListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.A2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.S2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiHandlerChainFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityConfiguration;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * AgentCommunicationSystemFactory is the primary way to construct the AgentCommunicationSystem.
 *
 */
public class AgentCommunicationSystemFactory {

    private static final Logger log = Logger.getLogger(AgentCommunicationSystemFactory.class);

    public AgentCommunicationSystemFactory() {
    }

    public AgentCommunicationSystem create(int port,
            String host,
            ServerId serverId,
            File clientCertFile,
            String clientCertFilePassword,
            String clientCertKeyPassword,
            File serverCertFile,
            String serverCertFilePassword,
            String serverCertKeyPassword,
            KnownServerSet knownServerSet)
    throws IOException,
            SSLException,
            CertificateException,
            GeneralSecurityException {

        // The client pair is loaded or generated before the server keystore is read, and a failure
        // in either aborts create() before any event loop group exists.
        CertificateKeyPair clientCertKeyPair = getClientCertificateKeyPair(serverId, clientCertFile,
                clientCertFilePassword, clientCertKeyPassword);
        CertificateKeyPair serverCertKeyPair = getServerCertificateKeyPair(serverCertFile,
                serverCertFilePassword, serverCertKeyPassword);

        // These protocols and cipher suites are applied only to the server context; the client
        // context keeps the SslContextBuilder defaults.
        String[] protocols = SSLContextProtocolDetector.getPossibleSslContextProtocols();
        List<String> ciphers = new ArrayList<String>(Arrays.asList(SSLContextProtocolDetector.getSupportedCipherSuites()));

        // The acceptor will only accept new client connections, it will not do any work.
        EventLoopGroup bossGroup = new NioEventLoopGroup(2,
                new NamedThreadFactory("ac2017-accepter", NamedThreadFactory.ThreadMode.DAEMON));
        // The worker will process all IO.
        EventLoopGroup workerGroup = new NioEventLoopGroup(0,
                new NamedThreadFactory("ac2017-worker", NamedThreadFactory.ThreadMode.DAEMON));

        // utility objects for linking to the existing transaction manager

        UDTxManagerWrapper txman = new UDTxManagerWrapper();

        // Both groups above use daemon threads, so they do not keep the JVM running; a worker
        // thread count of 0 makes Netty use its default size.
        AutomationPluginFactory automationPluginFactory = FactoryLookup.getAutomationPluginFactory();
        IOOperator ioOperator = new IOOperator();

        // A single serializer instance is shared by the send and receive helpers, the server state
        // factory, the API handlers and the switch handler, so all of them use one encoder.
        ProtocolSerializer serializer = new ProtocolSerializer();
        SendHelperFactory sendHelperFactory = new SendHelperFactory(serializer);
        RecvHelperFactory recvHelperFactory = new RecvHelperFactory(serializer);

        // AgentCommunicationManager

        DBOperator dbOperator = new DBOperator(txman);
        // The status manager gets this node's id and the shared dbOperator, which the returned
        // system also uses at start() for the server-table sync.
        AgentStatusManager agentStatusManager = new AgentStatusManager(SystemConfiguration.getInstance(),
                FactoryLookup.getAgentFactory(), new UserLookupWrapper(),
                dbOperator,
                serverId);
        AgentCommunicationManager agentCommunicationManager =
                new AgentCommunicationManager(new ServerStateFactory(serializer),
                        agentStatusManager);

        // The resender runs on the same worker group as all connection IO, and it is later
        // registered as a server connection listener on the communication manager.
        MissedAgentCommandResender missedCommandResender =
                new MissedAgentCommandResender(dbOperator,
                FactoryLookup.getAgentCommandFactory(),
                agentCommunicationManager,
                workerGroup);

        // Commands go out through the communication manager's message-service view, and the
        // workflow runtime is looked up in the ServiceRegistry once, during create().
        AgentCommandManager agentCommandManager =
                new AgentCommandManager(FactoryLookup.getAgentCommandFactory(),
                        agentCommunicationManager.asAgentMessageService(),
                        automationPluginFactory,
                        new AgentCommandListenerFactory(),
                        txman,
                        new CryptStringUtilWrapper(),
                        (WorkflowRuntime) ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class));

        // The API handlers receive the command manager, the shared dbOperator and ioOperator, the
        // data factories, the security factories and the agent log file service, which is also
        // looked up in the ServiceRegistry.
        ApiHandlerChainFactory apiHandlerChainFactory =
                new ApiHandlerChainFactory(FactoryLookup.getAgentCommandFactory(),
                        dbOperator,
                        ioOperator,
                        automationPluginFactory,
                        agentCommandManager,
                        FactoryLookup.getDeployRuntimeFactory(),
                        FactoryLookup.getAgentFactory(),
                        FactoryLookup.getTeamFactory(),
                        SecurityConfiguration.getResourceTypeFactory(),
                        SecurityConfiguration.getResourceRoleFactory(),
                        SecurityConfiguration.getInstance(),
                        (AgentLogFileService) ServiceRegistry.getInstance().getInstance(AgentLogFileService.class),
                        serializer);

        ApiSwitchHandlerFactory apiSwitchHandlerFactory =
                new ApiSwitchHandlerFactory(apiHandlerChainFactory, serializer);

        // Server Channel

        A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory =
                new A2SServerChannelHandlerFactory(serverId,
                        agentCommunicationManager,
                        new AgentConnectionFactory(sendHelperFactory),
                        recvHelperFactory,
                        sendHelperFactory);

        S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory =
                new S2SServerChannelHandlerFactory(serverId,
                        agentCommunicationManager,
                        new S2SServerConnectionFactory(sendHelperFactory),
                        recvHelperFactory,
                        sendHelperFactory);

        // One switch handler factory holds the API, agent and server-to-server factories along
        // with the serializer, and it is passed to the channel initializer below.
        ServerSwitchHandlerFactory serverSwitchHandlerFactory =
                new ServerSwitchHandlerFactory(apiSwitchHandlerFactory,
                        a2sServerChannelHandlerFactory,
                        s2sServerChannelHandlerFactory,
                        serializer);

        // Server-side pinning receives both the server and agent factories together with the
        // known-server set that the system's start() later fills.
        ServerPublicKeyPinHandlerFactory serverPublicKeyPinHandlerFactory =
                new ServerPublicKeyPinHandlerFactory(FactoryLookup.getServerFactory(),
                        FactoryLookup.getAgentFactory(),
                        dbOperator,
                        knownServerSet);


        // The session cache holds up to 125000 sessions, each valid for 60 seconds.
        // ClientAuth.REQUIRE makes every peer present a certificate, and
        // InsecureTrustManagerFactory accepts whatever certificate is presented during the
        // handshake.
        SslContext serverSslContext = SslContextBuilder
                .forServer(serverCertKeyPair.getKeyManagerFactory())
                .ciphers(ciphers)
                .protocols(protocols)
                .sessionCacheSize(125000)
                .sessionTimeout(60)
                .clientAuth(ClientAuth.REQUIRE)
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        // The initializer gets the TLS context, the switch factory and the pin handler factory
        // together, and AgentCommunicationSystem installs it as the child handler of every
        // accepted channel.
        ServerChannelInitializer serverChannelInitializer =
                new ServerChannelInitializer(serverId,
                        serverSslContext,
                        serverSwitchHandlerFactory,
                        serverPublicKeyPinHandlerFactory,
                        new AttrHelper());

        // S2S Client Stuff
        S2SClientConnectionFactory s2sClientConnectionFactory =
                new S2SClientConnectionFactory(sendHelperFactory);

        // The client frame listener factory gets the same communication manager and helper
        // factories as the server-to-server server side, so both directions of a server link
        // report to one manager.
        S2SClientFrameListenerFactory s2sClientFrameListenerFactory =
                new S2SClientFrameListenerFactory(serverId,
                        agentCommunicationManager,
                        s2sClientConnectionFactory,
                        recvHelperFactory,
                        sendHelperFactory);

        S2SClientChannelFactory s2sClientChannelFactory =
                new S2SClientChannelFactory(s2sClientFrameListenerFactory,
                        sendHelperFactory);

        // Client-side pinning is built from only the server factory and the dbOperator, unlike the
        // server side, which also receives the agent factory and the known-server set.
        S2SClientPublicKeyPinHandlerFactory s2sClientPublicKeyPinHandlerFactory =
                new S2SClientPublicKeyPinHandlerFactory(FactoryLookup.getServerFactory(),
                        dbOperator);

        // The client context presents the client key pair when a server requests a certificate,
        // and it also accepts any server certificate during the handshake.
        SslContext clientSslContext = SslContextBuilder
                .forClient()
                .keyManager(clientCertKeyPair.getKeyManagerFactory())
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        S2SClientChannelWrapperFactory s2sClientChannelWrapperFactory =
                new S2SClientChannelWrapperFactory(s2sClientChannelFactory,
                        s2sClientPublicKeyPinHandlerFactory,
                        clientSslContext);

        // The client channel manager shares the worker group and the known-server set with the
        // system, and the system's connectToKnownServerServers() delegates to it.
        S2SClientChannelManager clientChannelManager =
                new S2SClientChannelManager(s2sClientChannelWrapperFactory,
                        workerGroup, serverId, knownServerSet);

        // The communication manager reports server connection changes to both the client channel
        // manager and the missed-command resender.
        agentCommunicationManager.addServerConnectionListener(clientChannelManager);
        agentCommunicationManager.addServerConnectionListener(missedCommandResender);

        // Registration happens inside create() and before the system is started, so other code can
        // look up these services as soon as create() returns.
        ServiceRegistry.getInstance().registerService(AgentCommandService.class,
                agentCommandManager.asAgentCommandService());
        ServiceRegistry.getInstance().registerService(AgentMessageService.class,
                agentCommunicationManager.asAgentMessageService());

        // Only the certificates are passed on, not the private keys; start() uses them to replace
        // the pinned keys of the local server record.
        return new AgentCommunicationSystem(port,
                host,
                serverId,
                serverChannelInitializer,
                clientChannelManager,
                knownServerSet,
                dbOperator,
                bossGroup,
                workerGroup,
                serverCertKeyPair.getCertificate(),
                clientCertKeyPair.getCertificate());
    }

    private CertificateKeyPair getServerCertificateKeyPair(File certFile,
            String certFilePassword,
            String certKeyPassword)
    throws GeneralSecurityException, IOException {
        // Only the JKS format is read: the file password unlocks the store, and the key password
        // is tried on each private key entry.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream input = new FileInputStream(certFile);
        // TODO verify keystore format that we want to support, do we want PKCS12?
        try {
            // A null certFilePassword or certKeyPassword throws NullPointerException here or at
            // the key password step below.
            keyStore.load(input, certFilePassword.toCharArray());
        }
        finally {
            // Closing in finally releases the file even when load() fails because of a wrong
            // password or a bad format.
            input.close();
        }

        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(certKeyPassword.toCharArray());
        // Aliases are tried in the keystore's enumeration order, and the first one that yields a
        // private key with an X.509 certificate wins. For example, a store holding a
        // trusted-certificate entry followed by a key entry returns the key entry.
        for (String alias : Collections.list(keyStore.aliases())) {
            try {
                if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) == false) {
                    continue;
                }
                KeyStore.Entry entry = keyStore.getEntry(alias, password);
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                Certificate cert = pke.getCertificate();
                if (cert instanceof X509Certificate == false) {
                    continue;
                }

                X509Certificate tempCert = (X509Certificate) cert;

                return new CertificateKeyPair(tempCert, new KeyPair(cert.getPublicKey(), pke.getPrivateKey()));
            }
            catch (NoSuchAlgorithmException | UnrecoverableEntryException swallow) {
                // An entry whose key cannot be recovered with the key password, or that uses an
                // unknown algorithm, is skipped and logged only at debug level, so a wrong key
                // password surfaces as the exception below.
                if (log.isDebugEnabled()) {
                    log.debug("Non-fatal exception loading keystore entry", swallow);
                }
            }
        }

        // Reached when the store is empty or when no entry qualifies.
        throw new GeneralSecurityException("No usable private key entry found in keystore " + certFile);
    }

    private CertificateKeyPair getClientCertificateKeyPair(ServerId serverId, File certFile, String certFilePassword,
            String certKeyPassword)
    throws GeneralSecurityException, IOException {
        // TODO maybe support password changes when opening the keystore.
        CertificateStore certificateStore = new CertificateStore(certFile, certFilePassword, "ucd-server");

        // The client pair is looked up by the server's broker id, and when none exists a
        // self-signed one is generated for that same id.
        CertificateKeyPair certKeyPair = certificateStore.getCertificateKeyPair(serverId.getBrokerId());

        if (certKeyPair == null) {
            certKeyPair = certificateStore.generateSelfSignedCertificate(serverId.getBrokerId());
        }

        return certKeyPair;
    }
}
