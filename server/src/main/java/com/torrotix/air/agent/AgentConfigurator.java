package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Updates the agent configuration with a new server host, port and agent name.
 */
public class AgentConfigurator {
    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required: host, port, then agent name. Any other count exits
        // with status 1 before the configuration file is read.
        if (args.length != 3) {
            System.out.println("Too few arguments");
            System.exit(1);
        }
        String host = args[0];
        String port = args[1];
        String name = args[2];
        
        try {
            // The port is only checked here, as a number from 1 to 65535. The unparsed string is
            // what gets written below, so "080" passes and is stored as "080".
            int portValue = Integer.parseInt(port);
            if (portValue < 1 || portValue > 65535) {
                System.out.println("Invalid port number");
                System.exit(1);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("Invalid port syntax");
            System.exit(1);
        }
        
        SortedProperties agentConfigProps = new SortedProperties();
        
        // This updates the agent's properties stored in the agent installed properties file
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The file is found through the context class loader and its URL is turned into a plain
        // file path. The copy rewritten is the first one on the class path.
        URL agentConfUrl = classLoader.getResource(AgentConstants.AGENT_CONFIG_FILE);
        String agentConfPath = new File(agentConfUrl.toURI()).getPath();
        InputStream in = IO.buffer(new FileInputStream(agentConfPath));
        try {
            agentConfigProps.load(in);
        }
        finally {
            in.close();
        }

        // remove the agent ID property
        agentConfigProps.remove(AgentConstants.AGENT_ID_PROPERTY);

        agentConfigProps.setProperty(
                AgentConstants.AGENT_NAME_PROPERTY,
                name);
        
        agentConfigProps.setProperty(
                AgentConstants.BROKER_HOST_PROPERTY,
                host);
        
        agentConfigProps.setProperty(
                AgentConstants.BROKER_PORT_PROPERTY,
                port);
        
        agentConfigProps.setProperty(
                AgentConstants.BROKER_URL_PROPERTY,
                String.format("failover:(ah3://%s:%s)",host,port));
        
        // The whole property set is written back over the file it was read from, so keys not
        // touched above keep their loaded values.
        OutputStream out = IO.buffer(new FileOutputStream(agentConfPath));
        try {
            agentConfigProps.store(out);
        }
        finally {
            out.close();
        }
    }
}
