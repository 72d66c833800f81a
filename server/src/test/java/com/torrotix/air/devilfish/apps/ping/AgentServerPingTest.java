/*
 * Generates a fresh RSA key pair with keytool and starts an embedded, non-persistent broker with
 * that keystore on a loopback port the system picks. The server connects in-process through the vm
 * transport. The agent connects with failover to the broker's real port using its own keystore
 * file. The two containers use mirrored topic pairs, so each receives what the other sends.
 * Success is observed indirectly: a log4j appender on SaPingClient collects rendered messages, and
 * the first one must report a pong within 30 seconds.
 */
package com.torrotix.air.devilfish.apps.ping;

import static org.junit.Assert.assertEquals;

import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaContainerFactory;
import com.torrotix.air.devilfish.jms.SaTransportJms;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.integration.origami.commons.util.UniqueIDGenerator;

import java.io.File;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server starts its broker and messaging container as startNetworkSystem does, an agent
 * connects over the TLS transport on loopback and builds its container as AgentWorker does, and a
 * ping from the server gets the agent's answer.
 */
public class AgentServerPingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a container over a JMS transport with its own dialogue, inbound and outbound folders
     * under the given name, so the server and the agent keep their stored files apart.
     */
    private SaContainer container(ConnectionStrategyJmsActiveMQ connection, String receiveTopic, String sendTopic,
            String endpointId, String name) {
        return new SaContainerFactory().createSaContainerWithCachingAndFileStorage(
                new SaTransportJms(connection, receiveTopic, sendTopic, endpointId), new File(temp.getRoot(),
                name + "/dialogue"), new File(temp.getRoot(), name + "/inbound"),
                new File(temp.getRoot(), name + "/outbound"), false);
    }

    @Test(timeout = 60000)
    public void aPingFromTheServerGetsTheAgentsPong() throws Exception {
        File keystore = new File(temp.getRoot(), "server.keystore");
        // keytool must exit with 0. The key pair's common name is localhost, and the store and the
        // key share one password, which the server socket strategy below is also given.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit",
                "-alias", "server", "-dname", "CN=localhost", "-keyalg", "RSA").inheritIO().start().waitFor());
        SocketFactoryStrategySecure serverSockets = new SocketFactoryStrategySecure(keystore.getPath(), "changeit", false);
        BrokerStrategyEmbedded broker = new BrokerStrategyEmbedded(serverSockets,
                "broker:(ah3://127.0.0.1:0)?brokerName=server&persistent=false&useJmx=false");
        String serverId = UniqueIDGenerator.getNextID();
        // The server's own connection uses a vm URL to the broker named server in this JVM, so
        // only the agent goes over the TLS socket.
        ConnectionStrategyJmsActiveMQ serverConnection = new ConnectionStrategyJmsActiveMQ(serverSockets, broker,
                "vm://server?async=false&jms.prefetchPolicy.all=100", serverId);
        serverConnection.start();
        SaContainer server = null;
        SaContainer agent = null;
        ConnectionStrategyJmsActiveMQ agentConnection = null;
        try {
            server = container(serverConnection, "serverTopic", "agentTopic", serverId, "server");
            SaPingClient ping = new SaPingClient();
            server.addApp(ping);
            server.start();

            // Takes the connect URI of the first transport connector, the ah3 one declared above,
            // which carries the port actually bound in place of 0.
            int port = broker.getBrokerService().getTransportConnectors().get(0).getConnectUri().getPort();
            String agentId = UniqueIDGenerator.getNextID();
            // The agent's keystore is a separate file from the server's, and the test does not
            // create it before this call.
            agentConnection = new ConnectionStrategyJmsActiveMQ(new SocketFactoryStrategySecure(
                    new File(temp.getRoot(), "agent.keystore").getPath(), "changeit", false, true),
                    new BrokerStrategyNone(), "failover:(ah3://127.0.0.1:" + port + ")", agentId);
            agentConnection.start();
            // The topics are swapped relative to the server's, so the agent receives on agentTopic
            // what the server sends and answers on serverTopic.
            agent = container(agentConnection, "agentTopic", "serverTopic", agentId, "agent");
            agent.addApp(new SaPingServer());
            agent.start();

            final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
            Logger log = Logger.getLogger(SaPingClient.class);
            // TRACE ensures that the client's message-handling line is emitted whatever level the
            // logging configuration sets.
            log.setLevel(Level.TRACE);
            log.addAppender(new AppenderSkeleton() {
                @Override
                protected void append(LoggingEvent event) {
                    // Every rendered message of this logger goes into the queue. The assertion
                    // below therefore relies on the pong line being the first message logged after
                    // the ping.
                    answers.add(event.getRenderedMessage());
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            // The ping is addressed with a jms URI whose authority is the agent's endpoint id.
            ping.sendPing(new URI("jms", agentId, null, null));
            assertEquals("SaPingClient.handleMessage() msg.type: pong", answers.poll(30, TimeUnit.SECONDS));
        }
        finally {
            // Teardown stops the agent before its connection and the server before its connection.
            // Each null check skips parts that were never created when setup failed partway.
            if (agent != null) {
                agent.stop();
            }
            if (agentConnection != null) {
                agentConnection.stop();
            }
            if (server != null) {
                server.stop();
            }
            serverConnection.stop();
        }
    }
}
