/*
 * Key names the install properties writer stores agent settings under; seven of the nine carry a
 * locked/ prefix.
 */
package com.torrotix.air.agent.install.ssh;

/**
 * Constants for agent install
 */
public interface AgentInstallPropertyConstants {
    /**
     * Properties.store escapes the space in this key with a backslash.
     */
    String JAVA_HOME = "IBM TorroTix Deploy/java.home";
    String INSTALL_DIR = "install.agent.dir";
    String AGENT_NAME = "locked/agent.name";
    String SERVER_HOST = "locked/agent.jms.remote.host";
    String SERVER_PORT = "locked/agent.jms.remote.port";
    String PROXY_HOST = "locked/agent.http.proxy.host";
    String PROXY_PORT = "locked/agent.http.proxy.port";
    String MUTUAL_AUTH = "locked/agent.mutual_auth";
    String AGENT_ID = "locked/agent.id";
}
