/*
 * Sends control messages to deployment agents, runs a polled connection test against an agent, and
 * updates an agent's online status and licensing. Each sending method picks one of two channels:
 * the agent message service when the comm2017 feature is on and the agent is in comm2017 mode, and
 * otherwise the control client addressed by the agent's JMS URI. The connection test clears the
 * agent's stored result, sends a test request, then repeatedly commits, reloads the agent and
 * reads the result until it appears or ten seconds pass. The metadata request is queued as
 * post-commit work, so it runs after the caller's transaction rather than inside it.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class AgentControlManager {
    private static final Logger log = Logger.getLogger(AgentControlManager.class);

    /**
     * Created eagerly when the class loads; the package-private constructor keeps other packages
     * on getInstance.
     */
    private static AgentControlManager instance = new AgentControlManager();

    /**
     * Appended to the server's external URL by getTestFileUrl to form the file the agent downloads
     * during the connection test.
     */
    public static final String connTestFileLoc = "/connTest.txt";

    /**
     * With a 1000 ms poll interval, the connection test reads the stored result roughly ten times
     * before giving up.
     */
    private static final long CONN_TEST_TIMEOUT = 10000L;
    private static final long CONN_TEST_POLL_INTERVAL = 1000L;

    /**
     * Captured once when the singleton is built and used by getUpdatedAgent; attemptLicense looks
     * the factory up again instead.
     */
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    /**
     * Getter
     * @return The singleton
     */
    public static AgentControlManager getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    AgentControlManager() {}

    /**
     * Sends a <code>shutdown</code> signal to the provided <code>agent</code>
     * @param agent The agent to send the message to.
     * @throws Exception
     */
    public void sendShutdownSignal(Agent agent) throws Exception {
        // Both conditions must hold; an agent in comm2017 mode is still reached over JMS if the
        // feature flag is off.
        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
            getAgentMessageService().send(agent.getAgentId(),
                    new AgentShutdownMessage());
        } else {
            AgentControlClient client = (AgentControlClient) ServiceRegistry.getInstance()
                    .getInstance(AgentControlClient.class);
            // Failures propagate to the caller, unlike in sendUpgradeSignal.
            client.sendShutdown(agent.getJMSURI());
        }
    }

    /**
     * Sends a <code>restart</code> signal to the provided <code>agent</code>
     * @param agent The agent to send the message to.
     * @throws Exception
     */
    public void sendRestartSignal(Agent agent) throws Exception {
        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
            getAgentMessageService().send(agent.getAgentId(),
                    new AgentRestartMessage());
        } else {
            AgentControlClient client = (AgentControlClient) ServiceRegistry.getInstance()
                    .getInstance(AgentControlClient.class);
            client.sendRestart(agent.getJMSURI());
        }
    }

    /**
     * Sends an agent upgrade signal with the upgrade jar URL to a specified agent.
     * @param agent
     */
    public void sendUpgradeSignal(Agent agent) {
        // Resolved before the branch, so both channels send the same jar URL.
        String jarUrl = UpgradeHelper.getInstance().getJarUrl();
        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
            AgentUpgradeMessage msg = new AgentUpgradeMessage();
            msg.setUpgradeJarUrl(jarUrl);
            getAgentMessageService().send(agent.getAgentId(), msg);
        } else {
            URI agentURI = agent.getJMSURI();
            // Only the JMS path catches errors: they are logged and swallowed, while a failure on
            // the message-service path propagates.
            try {
                AgentControlClient client = ServiceRegistry.getInstance().getInstance(
                        AgentControlClient.class);
                client.sendUpgrade(agentURI, jarUrl);
            }
            catch (Exception e) {
                log.error("Failed to send upgrade event to agent at " + agentURI, e);
            }
        }
    }

    /**
     * Requests metadata from a given agent and sends it the license tag
     * matching the given license type.
     * The request is sent after the current transaction commits.
     * @param agent
     */
    public void getAgentMetadata(Agent agent, final String serverWebUrl, final UCDLicenseType licenseType) {
        // The client, the URI and the properties hash are read now and captured as finals, so the
        // deferred task uses only these values and never touches the agent entity after the
        // commit.
        AgentControlClient client = ServiceRegistry.getInstance().getInstance(
                        AgentControlClient.class);
        final URI agentURI = agent.getJMSURI();
        final Integer lastPropertiesHash = agent.getLastPropertiesHash();

        UDTxManagerLookup.get().queuePostCommitWork(new Runnable() {
            @Override
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("Sending request for metadata and license update of agent at " +
                                agentURI);
                }

                // Any other license type, including null, leaves both values null, and the
                // metadata request is still sent with them.
                String licenseFilename = null;
                String licenseText = null;
                if (licenseType == UCDLicenseType.SERVER_AUTHORIZED) {
                    licenseFilename = "IBM_TorroTix_Deploy_Managed_Virtual_Server-6.1.0.swtag";
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n    <ProductName>IBM TorroTix Deploy Managed Virtual Server</ProductName>\n    <ProductVersion>6.1.0</ProductVersion>\n    <SWGFMIDX>HIUDMV610</SWGFMIDX>\n    <OCCode>SS4GSP</OCCode>\n    <ProductReleaseID>cb0605df46d04309967cadb13a597a3a</ProductReleaseID>\n</Product>\n";
                } else if (licenseType == UCDLicenseType.ZOS_AUTHORIZED) {
                    licenseFilename = "IBM_TorroTix_Deploy_Managed_Virtual_Server__z_OS_-6.1.0.swtag";
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n    <ProductName>IBM TorroTix Deploy Managed Virtual Server (z/OS)</ProductName>\n    <ProductVersion>6.1.0</ProductVersion>\n    <SWGFMIDX>HIUDMS610</SWGFMIDX>\n    <OCCode>SS4GSP</OCCode>\n    <ProductReleaseID>51f89a0236e148e08586090455e021f8</ProductReleaseID>\n</Product>\n";
                } else if (licenseType == UCDLicenseType.SERVER_FLOATING) {
                    licenseFilename = "IBM_TorroTix_Deploy_Agent-6.1.0.swtag";
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n    <ProductName>IBM TorroTix Deploy Agent</ProductName>\n    <ProductVersion>6.1.0</ProductVersion>\n    <SWGFMIDX>HIUDAG610</SWGFMIDX>\n    <OCCode>SS4GSP</OCCode>\n    <ProductReleaseID>e55d8ac818474a669a9622007c3013a9</ProductReleaseID>\n</Product>\n";
                } else if (licenseType == UCDLicenseType.ZOS_FLOATING) {
                    licenseFilename = "IBM_Torrotix_Deploy_z_OS_Agent-6.1.0.swtag";
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n    <ProductName>IBM Torrotix Deploy z/OS Agent</ProductName>\n    <ProductVersion>6.1.0</ProductVersion>\n    <SWGFMIDX>HIUDZA610</SWGFMIDX>\n    <OCCode>SS4GSP</OCCode>\n    <ProductReleaseID>073315bd5bc8407f92e1102c6ef850da</ProductReleaseID>\n</Product>\n";
                } else if (licenseType == UCDLicenseType.SERVER_PVU) {
                    licenseFilename = "IBM_TorroTix_Deploy_-_Managed_Node-6.1.0.swtag";
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n    <ProductName>IBM TorroTix Deploy - Managed Node</ProductName>\n    <ProductVersion>6.1.0</ProductVersion>\n    <SWGFMIDX>HIUDMN610</SWGFMIDX>\n    <OCCode>SS4GSP</OCCode>\n    <ProductReleaseID>79d4b14123c743e49ae2c6a21c6ecd0b</ProductReleaseID>\n</Product>\n";
                }

                try {
                    client.sendMetadataRequestWithLicense(agentURI, null, serverWebUrl, lastPropertiesHash, licenseFilename, licenseText);
                    if (log.isDebugEnabled()) {
                        log.debug("Sent request for version of agent at " +
                            agentURI);
                    }
                }
                catch (Exception e) {
                    // The exception is logged and not rethrown, since getAgentMetadata has already
                    // returned by the time the task runs.
                    log.error("Failed to send agent metadata request for "
                                    + agentURI, e);
                }
            }
        });
    }

    /**
     * @param agent The agent to test the connection to.
     * @throws Exception
     */
    public String runConnectivityTest(Agent agent) throws Exception {
        Check.nonNull(agent);

        // Saved so the finally block can restore it; without that, the system user would stay set
        // on the calling thread after any return or exception.
        SecurityUser oldUser = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // Clearing the old result and committing before sending keeps a result left over from
            // an earlier test from being read as this test's answer.
            agent = getUpdatedAgent(agent);
            agent.setTestResult(null);
            UDTxManagerLookup.get().commitAndBegin();

            // Passed only to the JMS client, but also used on timeout for both channels.
            AgentControlAgentConnectivityListener connectivityListener =
                    new AgentControlAgentConnectivityListener(agent.getId());

            if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
                AgentConnectionTestMessage msg = new
                        AgentConnectionTestMessage();
                msg.setTestFileDownloadUrl(getTestFileUrl());
                msg.setServerTestStart(System.currentTimeMillis());
                getAgentMessageService().send(agent.getAgentId(), msg);
            } else {
                AgentControlClient client = (AgentControlClient) ServiceRegistry.getInstance()
                        .getInstance(AgentControlClient.class);
                client.sendConnectivityTestRequest(agent.getJMSURI(), getTestFileUrl(),
                        connectivityListener);
            }

            long end = System.currentTimeMillis() + CONN_TEST_TIMEOUT;

            while (System.currentTimeMillis() < end) {
                // Each poll ends the current transaction and starts a new one, then reloads the
                // agent through getUpdatedAgent, so a result committed by another transaction
                // becomes visible.
                UDTxManagerLookup.get().commitAndBegin();

                agent = getUpdatedAgent(agent);
                String result = agent.getTestResult();

                // The stored result is a serialized SetAgentCommTestResultMessage, which is turned
                // into a readable report below.
                if (result != null) {
                    try {
                        ProtocolSerializer serializer = new ProtocolSerializer();
                        SetAgentCommTestResultMessage testResult =
                            serializer.deserialize(SetAgentCommTestResultMessage.class, result);
                        String apiTestUrl = testResult.getApiTestUrl();
                        String websocketTestResult = testResult.getWebsocketTestResult();
                        String apiTestResult = testResult.getApiTestResult();
                        String agentApiTestResult = testResult.getAgentApiTestResult();
                        long serverTestStart = testResult.getServerTestStart();
                        long serverTestEnd = testResult.getServerTestEnd();
                        long agentTestStart = testResult.getAgentTestStart();
                        long agentTestEnd = testResult.getAgentTestEnd();
                        // Formatting in UTC puts the server and agent timestamps on one scale, so
                        // they can be compared by eye.
                        DateFormat dfmt =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
                        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Formatter fmt = new Formatter();
                        try {
                            fmt.format("Testing server to agent push channel... [%s]\n", websocketTestResult);
                            fmt.format("Testing agent to server API channel by downloading %s ... [%s]\n",
                                    apiTestUrl,
                                    apiTestResult
                            );
                            // A result not starting with "OK" means the push channel may work
                            // while agent downloads and log uploads do not, so an extra
                            // explanation is added.
                            if (!apiTestResult.startsWith("OK")) {
                                fmt.format("Result: Server can communicate with the agent do work but the agent can not ");
                                fmt.format("download plugins or artifacts from the server and can not upload logs to the server. ");
                                fmt.format("Please check the server's 'External URL' setting in Settings - System Settings.\n");
                            }
                            fmt.format("Testing agent to server response channel... [%s]\n",
                                agentApiTestResult);
                            fmt.format("Server test start: %s\n", formatDate(dfmt, serverTestStart, "unknown"));
                            fmt.format("Agent test start: %s\n", formatDate(dfmt, agentTestStart, "unknown"));
                            fmt.format("Agent test end: %s\n", formatDate(dfmt, agentTestEnd, "unknown"));
                            fmt.format("Server test end: %s\n", formatDate(dfmt, serverTestEnd, "unknown"));
                            // A zero timestamp means unknown, so each check needs both values set.
                            // The server's test should bracket the agent's; if the agent starts
                            // before the server and also ends after it (server 10000/11000, agent
                            // 9000/12000), the clocks disagree. Otherwise, server start 20000 and
                            // agent start 14000 differ by 6000, over the 5000 ms limit, so the
                            // agent clock is reported as slow.
                            if (serverTestStart != 0L
                                    && agentTestStart != 0L
                                    && agentTestStart < serverTestStart
                                    && serverTestEnd != 0L
                                    && agentTestEnd != 0L
                                    && serverTestEnd < agentTestEnd) {
                                fmt.format("WARNING: agent and server clocks are inconsistent\n");
                            } else if (serverTestStart != 0L
                                    && agentTestStart != 0L
                                    && agentTestStart < serverTestStart
                                    && serverTestStart - agentTestStart > 5000L) {
                                fmt.format("WARNING: agent clock is significantly slower than server clock\n");
                            } else if (serverTestEnd != 0L
                                    && agentTestEnd != 0L
                                    && serverTestEnd < agentTestEnd
                                    && agentTestEnd - serverTestEnd > 5000L) {
                                fmt.format("WARNING: server clock is significantly slower than agent clock\n");
                            }

                            result = fmt.toString();
                        }
                        finally {
                            fmt.close();
                        }

                    }
                    catch (MessageDeserializationException e) {
                        return result;
                    }

                    return result;
                }

                Thread.sleep(CONN_TEST_POLL_INTERVAL);
            }

            // With a 10000 ms timeout this yields "Test agent connection timed out. Unable to
            // connect to agent NAME in 10 seconds."; the full text goes to the listener, while the
            // caller gets only the short phrase.
            String message = String.format("%s. Unable to connect to agent %s in %d seconds.",
                    "Test agent connection timed out",
                    agent.getName(),
                    TimeUnit.MILLISECONDS.toSeconds(CONN_TEST_TIMEOUT));

            connectivityListener.handleTimeOut(message);
            return "Test agent connection timed out";
        }
        finally {
            UserLookup.setUser(oldUser);
        }
    }

    /**
     * Trailing slashes are stripped first, so an external URL of "X//" gives "X/connTest.txt"
     * rather than a doubled slash.
     */
    public String getTestFileUrl() {
        String webUrl = SystemConfiguration.getInstance().getExternalURL();
        while (webUrl.endsWith("/")) {
            webUrl = webUrl.substring(0, webUrl.length() - 1);
        }

        String jarUrl = webUrl + connTestFileLoc;
        return jarUrl;
    }

    /**
     * Sets the provided <code>agent</code> to an
     * {@link com.torrotix.ds.subsys.deploy.agent.Agent.AgentStatus#ONLINE}
     * status.
     * @note Does not save or commit changes.
     * @param agent The agent to register. Can be null.
     */
    public void registerAgentOnline(Agent agent) {
        if (agent != null) {
            log.debug("Registering agent " + agent.getName() + " as online");
            agent.setAgentStatus(Agent.AgentStatus.ONLINE);
            agent.setLastContact();
            // Runs after the status and contact time are set; like them, any licensing change is
            // left unsaved for the caller to commit.
            attemptLicense(agent);
        }
    }

    /**
     * Given an agent, attempt to automatically license it.
     *
     * @param agent Agent to be licensed IFF all necessary conditions are
     *              satisfied.
     */
    protected void attemptLicense(Agent agent) {
        // Licensing happens only if the agent is unlicensed, auto-licensing is enabled, and either
        // the primary or the backup server license type is SERVER_AUTHORIZED; failing any of these
        // returns without change.
        if (agent.isLicensed()) {
            return;
        }
        // check whether or not automatic licensing is enabled
        if (!SystemConfiguration.getInstance().getAgentAutoLicense()) {
            return;
        }
        // check for a SERVER_AUTHORIZED primary or backup license
        UCDLicenseType serverLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        UCDLicenseType serverLicenseBackupType = SystemConfiguration.getInstance().getServerLicenseBackupType();
        if (serverLicenseType == UCDLicenseType.SERVER_AUTHORIZED ||
                serverLicenseBackupType == UCDLicenseType.SERVER_AUTHORIZED
                ) {
            FactoryLookup.getAgentFactory().licenseAgent(agent);
        }
    }

    /**
     * Sets the provided <code>agent</code> to an
     * {@link com.torrotix.ds.subsys.deploy.agent.Agent.AgentStatus#OFFLINE}
     * status.
     * @note Does not save or commit changes.
     * @param agent The agent to register. Can be null.
     */
    public void registerAgentOffline(Agent agent) {
        if (agent != null) {
            agent.setAgentStatus(Agent.AgentStatus.OFFLINE);
            agent.setLastContact();
        }
    }

    /**
     * Returns a freshly loaded copy of the agent and throws RuntimeException if its id no longer
     * exists. If the session does not hold the given instance, it is first looked up by id to
     * check that it still exists.
     */
    private Agent getUpdatedAgent(Agent agent) {
        Check.nonNull(agent);

        Session session = UDTxManagerLookup.get().getSession();

        Agent result = agent;

        if (!session.contains(agent)) {
            result = agentFactory.getAgentForId(agent.getId());

            if (result == null) {
                throw new RuntimeException("No such agent: " + agent.getId());
            }
        }

        // Evicting the cached instance makes the next load read the database rather than the
        // session cache, which is how the polling loop sees results written after it started.
        session.evict(agent);
        result = agentFactory.getAgentForIdForUpdate(agent.getId());

        if (result == null) {
            throw new RuntimeException("No such agent: " + agent.getId());
        }

        return result;
    }

    /**
     * Looked up from the registry on every call rather than cached.
     */
    protected AgentMessageService getAgentMessageService() {
        return ServiceRegistry.getInstance()
            .getInstance(AgentMessageService.class);
    }

    /**
     * Zero or negative timestamps are treated as unset and rendered as the fallback, which is
     * "unknown" in the report.
     */
    private String formatDate(DateFormat format, long date, String fallback) {
        if (date <= 0) {
            return fallback;
        } else {
            return format.format(Long.valueOf(date));
        }
    }
}
