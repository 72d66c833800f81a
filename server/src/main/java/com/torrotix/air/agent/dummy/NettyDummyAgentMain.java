/*
 * Starts a configurable number of simulated agents in one JVM, each with its own id, name, home
 * directory, certificate and properties collector, while all of them share one server list and
 * command factory. Settings come from an optional properties file named by the first argument,
 * with a built-in default for every key. Client factories either share one set of thread pools and
 * a Netty event loop group across all agents, or each agent gets its own set. After starting each
 * client, optionally spaced in time, the main thread sleeps forever so the process keeps running.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.DaemonThreadFactory;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.ProxyAddress;
import com.torrotix.air.agent.comm.PublicKeyPinDirectory;
import com.torrotix.air.agent.comm.ServerConnectionInfo;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class NettyDummyAgentMain {
    private static final Logger root = Logger.getRootLogger();
    private static final Logger log = Logger.getLogger(NettyDummyAgentMain.class);
    static {
        // Runs at class load, before main, so logging goes only to the console in this format; the
        // INFO level is replaced later by the configured logLevel.
        root.removeAllAppenders();
        root.addAppender(new ConsoleAppender(new EnhancedPatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %t %c> %m%n")));
        root.setLevel(Level.INFO);
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // Without an argument no file is read and every setting takes its default below.
        if(args.length > 0) {
            BufferedInputStream in = IO.openInput(new File(args[0]));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        int count = Integer.parseInt(props.getProperty("count", "1"));
        int countStart = Integer.parseInt(props.getProperty("countStart", "0"));
        long startSpacing = Long.parseLong(props.getProperty("startSpacing", "0"));
        String serverHost = props.getProperty("serverHost", "localhost");
        String serverPort = props.getProperty("serverPort", "7919");
        String servers = props.getProperty("servers", "wss://" + serverHost + ":" + serverPort);
        String proxies = props.getProperty("proxies");
        String agentIdPrefix = props.getProperty("agentIdPrefix", "abcdef-");
        String agentNamePrefix = props.getProperty("agentNamePrefix", "dummy-comm2017-");
        String agentHomePrefix = props.getProperty("agentHomePrefix", "/tmp/ucd/agent-");
        String agentVersion = props.getProperty("agentVersion", "6.3.99.99.99999999");
        // User and PATH default to the launching environment, with fixed fallbacks when the
        // variables are absent.
        String agentUser = props.getProperty("agentUser", defaulted(System.getenv("USER"), "root"));
        String agentPathPrefix = props.getProperty("agentPath",
                defaulted(System.getenv("PATH"), "/usr/local/bin:/usr/bin:/bin"));
        int maxHttpConnections = Integer.parseInt(props.getProperty("maxHttpConnections", "2"));
        boolean shareThreadPools = Boolean.parseBoolean(props.getProperty("shareThreadPools", "true"));
        String logLevel = props.getProperty("logLevel", "ERROR");
        double commandDuration = Double.parseDouble(props.getProperty("commandDuration", "0"));

        // This class's logger keeps INFO, so its start-up messages show even when the root level,
        // ERROR by default, hides everything else.
        log.setLevel(Level.INFO);
        root.setLevel(Level.toLevel(logLevel));

        List<URI> serverList = new ArrayList<URI>();
        // The list is comma-separated and blank entries are skipped; each entry must parse as a
        // URI or main fails.
        for(String s: servers.split(",")) {
            s = s.trim();
            if(!s.isEmpty()) {
                serverList.add(new URI(s));
            }
        }
        List<ProxyAddress> proxyList = new ArrayList<ProxyAddress>();
        if(proxies != null) {
            for(String proxy: proxies.split(",")) {
                proxy = proxy.trim();
                if(!proxy.isEmpty()) {
                    try {
                        // Each proxy is host:port split at the first colon, e.g. proxy1:3128 gives
                        // host proxy1 and port 3128. The host is resolved now, and any malformed
                        // entry aborts start-up with the whole proxies string in the message.
                        int i = proxy.indexOf(':');
                        if(i == -1) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        String host = proxy.substring(0, i);
                        if(host.isEmpty()) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        InetAddress addr = InetAddress.getByName(host);
                        int port = Integer.parseInt(proxy.substring(i + 1));
                        proxyList.add(new ProxyAddress(new InetSocketAddress(addr, port)));
                    } catch(UnknownHostException e) {
                        throw new RuntimeException("invalid proxies: " + proxies, e);
                    } catch(NumberFormatException e) {
                        throw new RuntimeException("invalid proxies: " + proxies, e);
                    }
                }
            }
        }

        // Platform helper, command factory and connection info are built once and shared by every
        // agent.
        PlatformHelper platformHelper = new PlatformHelper();
        RunnableAgentCommandFactory runnableAgentCommandFactory =
            new DummyRunnableAgentCommandFactory(commandDuration);
        ServerConnectionInfo connInfo = new ServerConnectionInfo(serverList, proxyList);

        AgentWSClientFactory sharedFactory = null;
        if(shareThreadPools) {
            // One set of pools serves all agents; the zero thread count lets Netty choose its
            // default number of event loop threads.
            sharedFactory = new AgentWSClientFactory(
                    Executors.newCachedThreadPool(new DaemonThreadFactory("csm-pool")),
                    Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool")),
                    Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool")),
                    Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool")),
                    connInfo,
                    platformHelper,
                    new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool")),
                    runnableAgentCommandFactory,
                    maxHttpConnections,
                    maxHttpConnections,
                    new AgentFeatures(new String[] {"comm-2017", "dummy-agent"}));
        }

        log.info("Starting " + count + " agents...");
        for(int i = 0; i < count; i++) {
            // Zero-padded to six digits, e.g. countStart 100 and i 2 give 000102, which is
            // appended to every per-agent prefix.
            String id = String.format("%06d", i + countStart);
            AgentWSClientFactory factory = sharedFactory;
            if(factory == null) {
                // Without sharing, each agent gets its own pools named with its id, and a
                // two-thread reconnect timer instead of the shared single thread.
                factory = new AgentWSClientFactory(
                        Executors.newCachedThreadPool(new DaemonThreadFactory("csm-pool-" + id)),
                        Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool-" + id)),
                        Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool-" + id)),
                        Executors.newScheduledThreadPool(2, new DaemonThreadFactory("reconnect-timer-pool-" + id)),
                        connInfo,
                        platformHelper,
                        new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool-" + id)),
                        runnableAgentCommandFactory,
                        maxHttpConnections,
                        maxHttpConnections,
                        new AgentFeatures(new String[] {"comm-2017", "dummy-agent"}));
            }
            String agentId = agentIdPrefix + id;
            String agentName = agentNamePrefix + id;
            AgentNetworkInfoLookup ipLookup = new AgentNetworkInfoLookup();
            DummyPropertiesCollector collector = new DummyPropertiesCollector(ipLookup);
            String agentHome = agentHomePrefix + id;
            collector.setAgentHome(agentHome);
            collector.setAgentId(agentId);
            collector.setAgentName(agentName);
            // The id is appended to the whole PATH value, not to a directory.
            collector.setAgentPath(agentPathPrefix + id);
            collector.setAgentUser(agentUser);
            collector.setServerHost(serverHost);
            collector.setServerPort(serverPort);
            // Keystores live under certs/ relative to the working directory. An existing pair for
            // the agent id is reused, so reruns with the same ids present the same certificate,
            // and a self-signed one is generated only when none is found.
            File certFile = new File(String.format("certs/%s.keystore", agentId));
            CertificateStore certStore = new CertificateStore(certFile, "changeit");
            CertificateKeyPair certKeyPair = certStore.getCertificateKeyPair(agentId);
            if(certKeyPair == null) {
                certKeyPair = certStore.generateSelfSignedCertificate(agentId);
            }
            // Home and the var/work directory beneath it are made absolute against the working
            // directory, e.g. /tmp/ucd/agent-000001/var/work for the default prefix.
            AgentWSClient client = factory.create(
                    new AgentId(agentId),
                    agentName,
                    new DummyAgentControl(agentVersion),
                    ((new File(agentHome))).getAbsoluteFile(),
                    ((new File(new File(agentHome, "var"), "work"))).getAbsoluteFile(),
                    certKeyPair,
                    PublicKeyPinDirectory.createDummyInstance(),
                    collector,
                    ipLookup,
                    new DummyRecoveryDirectory(),
                    false);
            // Clients are started one at a time; startSpacing is in milliseconds, and 0 starts the
            // next agent immediately.
            client.start();
            if(startSpacing > 0) {
                Thread.sleep(startSpacing);
            }
        }
        log.info("Started. Waiting for shutdown...");
        // Keeps main alive indefinitely; the process has no shutdown path of its own and must be
        // stopped from outside.
        while(true) {
            Thread.sleep(5000);
        }
    }

    /**
     * Returns def only for null, so an empty environment variable is kept as an empty value.
     */
    static String defaulted(String val, String def) {
        if(val == null) {
            return def;
        }
        return val;
    }
}
