/*
 * Starts a server with JMS mutual authentication switched on and shows that an agent keystore it
 * has never seen cannot open a broker connection. It then signs in as admin, finds the certificate
 * on the agent certificate page and trusts it under an alias. After that, the same keystore
 * connects and the trust link is gone. The page link carries a hashCode that the trust request
 * sends back. The connects helper turns a successful start or a JMSException into a boolean.
 */
package com.torrotix.ubuild.services.cert.management;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static com.torrotix.ubuild.main.server.RunningServer.read;
import static com.torrotix.ubuild.main.server.RunningServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.agent.keystore.AgentKeystoreHandler;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.ubuild.main.server.RunningServer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server started with mutual authentication refuses an agent's new certificate, lists it on the
 * agent certificate page, and accepts the agent's next connection once the admin has trusted it
 * there.
 */
public class AgentCertificateTrustTest {
    private static final String PAGES = "/tasks/admin/broker/BrokerTasks/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public RunningServer server = new RunningServer();

    @Test
    public void untrustedAgentCertificateIsListedTrustedThenAccepted() throws Exception {
        File installed = new File(server.home, "conf/server/installed.properties");
        // The flag is switched in installed.properties before the start; if that exact line is
        // absent, replace leaves the file unchanged.
        write(installed, read(installed).replace("install.server.jms.mutualAuth=false", "install.server.jms.mutualAuth=true"));
        server.start();
        // the key an agent makes at its first start
        String keystore = new File(folder.getRoot(), "agent.keystore").getPath();
        // setupKeyStore makes the keystore file at the temporary path, protected by the password
        // that connects also passes.
        new AgentKeystoreHandler(keystore, "changeit").setupKeyStore();
        assertFalse("untrusted agent connected", connects(keystore));

        String session = server.signIn();
        String page = body(server.page(session, PAGES + "viewAgentCertificateManagement", null));
        // The hashCode may be negative, hence the optional minus sign; group 1 is the number sent
        // to trustCert.
        Matcher trust = Pattern.compile("viewTrustCert\\?hashCode=(-?\\d+)").matcher(page);
        assertTrue(page, trust.find() && page.contains("CN=ibm-ucd_agent"));
        // The trust request sends back the hashCode read from the page and names the certificate
        // agent1.
        assertEquals(200, server.page(session, PAGES + "trustCert", "hashCode=" + trust.group(1) + "&alias=agent1")
                .getResponseCode());

        assertTrue("trusted agent refused", connects(keystore));
        // Once the certificate is trusted, the page no longer offers a trust link for it.
        assertFalse(body(server.page(session, PAGES + "viewAgentCertificateManagement", null)).contains("viewTrustCert"));
        server.stop();
    }

    /** Connects to the server's broker as an agent with mutual authentication does. */
    private boolean connects(String keystore) throws Exception {
        // The secure socket factory presents the agent keystore, and the broker address is the
        // server's JMS port on the loopback interface.
        ConnectionStrategyJmsActiveMQ connection = new ConnectionStrategyJmsActiveMQ(
                new SocketFactoryStrategySecure(keystore, "changeit", true, true), new BrokerStrategyNone(),
                "ah3://127.0.0.1:" + server.jmsPort, "agent");
        try {
            connection.start();
            return true;
        }
        catch (JMSException e) {
            return false;
        }
        finally {
            // stop runs whether start returned or threw, after the result has been fixed.
            connection.stop();
        }
    }
}
