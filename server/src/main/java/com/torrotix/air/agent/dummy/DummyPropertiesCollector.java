/*
 * Builds an agent's reported properties from a template resource next to the class, replacing
 * @-delimited placeholders with values from the setters and with the address from the network
 * lookup. NettyDummyAgentMain calls every setter before starting the client, and the fields are
 * volatile so a later getProperties call on another thread sees those values. Each call rereads
 * and reprocesses the template, so the returned map is built fresh every time.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DummyPropertiesCollector implements PropertiesCollector {
    private final AgentNetworkInfoLookup ipLookup;
    private volatile String agentHome, agentId, agentName;
    private volatile String agentUser, agentPath;
    private volatile String serverHost, serverPort;

    public DummyPropertiesCollector(AgentNetworkInfoLookup ipLookup) {
        this.ipLookup = ipLookup;
    }

    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public Map<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<String, String>();
        Properties props = new Properties();
        // Resolved relative to this class's package; a read error is printed and processing
        // continues with whatever was loaded.
        InputStream in = getClass().getResourceAsStream("prop-collector.properties");
        try {
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        String agentIp = this.ipLookup.getIp();
        // Falls back to loopback when the lookup finds no address; the same value also fills
        // @AGENTHOST@ and the extra ip entry.
        if(agentIp == null) {
            agentIp = "127.0.0.1";
        }
        // placeholders in the template and their replacements, matched by index
        String[] tokens = {"@AGENTHOME@", "@AGENTIP@", "@AGENTID@", "@AGENTNAME@",
            "@AGENTHOST@", "@AGENTUSER@", "@AGENTPATH@", "@SERVERHOST@", "@SERVERPORT@", };
        String[] values = {agentHome, agentIp, agentId, agentName,
            agentIp, agentUser, agentPath, serverHost, serverPort, };
        // Every token is replaced in each template value, e.g. home=@AGENTHOME@/bin with home
        // /tmp/ucd/agent-000001 becomes /tmp/ucd/agent-000001/bin.
        for(Map.Entry<Object,Object> e: props.entrySet()) {
            String v = e.getValue().toString();
            for(int i = 0; i < tokens.length; i++) {
                v = v.replace(tokens[i], values[i]);
            }
            result.put(e.getKey().toString(), v);
        }
        // Added after the template loop, so it overrides any template key named ip.
        result.put("ip", agentIp);
        return result;
    }

    public Map<String,String> getErrors() {
        return Collections.<String,String>emptyMap();
    }
}
