/*
 * Reads the relay's properties, copies them into system properties, and builds the services in
 * dependency order: socket factory, embedded broker, connection, network connector to the server's
 * broker, agent topology reporting and, optionally, CodeStation. The services start in list order.
 * The main thread then checks every three seconds for a file named shutdown in the working
 * directory. When the file appears, the services stop in reverse order, so each one stops before
 * the services it was built on.
 */
package com.torrotix.air.agentrelay;

import com.torrotix.air.agent_topology.RelayInfo;
import com.torrotix.air.agentrelay.codestation.RelayCodestationService;
import com.torrotix.air.agentrelay.jms.AgentTopologyService;
import com.torrotix.air.agentrelay.jms.BrokerStrategyService;
import com.torrotix.air.agentrelay.jms.ConnectionStrategyService;
import com.torrotix.air.agentrelay.jms.NetworkConnectorService;
import com.torrotix.air.agentrelay.net.SocketFactoryStrategyService;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts the agent relay: a broker that agents connect to, bridged to the server's broker, that
 * reports the agents behind it to the server; and, when its server URL is set, the caching
 * CodeStation proxy. Runs from the relay home until <code>shutdown</code> appears there.
 * <p>
 * Arguments: the relay's properties file (default <code>conf/agentrelay.properties</code>).
 */
public class AgentRelayMain {

    private static final Logger log = Logger.getLogger(AgentRelayMain.class);

    public static void main(String[] args) throws Exception {
        // The default path is relative to the working directory, which is also where the shutdown
        // file is looked for.
        AgentRelayProperties props = new AgentRelayProperties(
                new File(args.length > 0 ? args[0] : "conf/agentrelay.properties"));
        // Every relay property becomes a system property, so code that reads System.getProperty
        // sees the relay's settings.
        for (Map.Entry<Object, Object> entry : props.getProperties().entrySet()) {
            System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        String relayId = props.getJmsEndpointId();

        SocketFactoryStrategyService socketService = SocketFactoryStrategyService.createSocketFactoryStrategyService(props);
        BrokerStrategyService brokerService = new BrokerStrategyService(new BrokerStrategyEmbedded(
                socketService.getSocketFactoryStrategy(),
                props.getProperty("agentrelay.jms_proxy.broker_uri",
                        "broker:(ah3://0.0.0.0:" + props.getProperty("agentrelay.jms_proxy.port", "7916") + ")?brokerName="
                                + relayId + "&persistent=false&useJmx=false")));
        ConnectionStrategyService connectionService = ConnectionStrategyService.createConnectionStrategyService(
                props, socketService.getSocketFactoryStrategy(), brokerService.getBrokerStrategy());

        List<Service> services = new ArrayList<Service>();
        services.add(socketService);
        services.add(brokerService);
        services.add(connectionService);
        // Bridges the relay's broker to the server's broker at server_host and server_port
        // (default 7916), using the relay's id and credentials.
        services.add(new NetworkConnectorService(brokerService, relayId,
                new URI("static:(ah3://" + props.getProperty("agentrelay.jms_proxy.server_host") + ":"
                        + props.getProperty("agentrelay.jms_proxy.server_port", "7916") + ")"),
                props.getEmbeddedConnectionUsername(), props.getEmbeddedConnectionPassword()));
        // When agentrelay.name is not set, the relay id is also used as the name.
        services.add(AgentTopologyService.create(relayId,
                new RelayInfo(props.getProperty("agentrelay.name", relayId)), connectionService));
        if (props.getProperty("agentrelay.codestation.server_url") != null) {
            services.add(new RelayCodestationService());
        }

        for (Service service : services) {
            service.start();
        }
        log.info("Agent relay " + relayId + " started");

        File shutdownFile = new File("shutdown");
        // A leftover shutdown file is removed before waiting; otherwise the relay would stop as
        // soon as it started.
        shutdownFile.delete();
        while (!shutdownFile.exists()) {
            Thread.sleep(3000);
        }
        // Removed again so that the next start does not find it.
        shutdownFile.delete();
        // Reverse order: for example, the topology service stops before the connection it uses,
        // and the broker stops after the connection.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).stop();
        }
        log.info("Agent relay " + relayId + " stopped");
    }
}
