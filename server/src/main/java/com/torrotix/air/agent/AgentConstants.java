package com.torrotix.air.agent;

import com.torrotix.shell.Os;

/**
 * Some commonly used constants throughout the agent code.
 */
public interface AgentConstants {
    /**
     * Path to the agent configuration file.
     */
    String AGENT_CONFIG_FILE = "installed.properties";

    /**
     * The agent home directory.
     */
    String AGENT_HOME_PROPERTY = "locked/agent.home";
    
    /**
     * Agent ID property
     */
    String AGENT_ID_PROPERTY = "locked/agent.id";

    /**
     * Agent name property
     */
    String AGENT_NAME_PROPERTY = "locked/agent.name";

    /**
     * Agent name scheme property
     */
    String AGENT_NAME_SCHEME_PROPERTY = "locked/agent.name.scheme";

    /**
     * The JMS broker URL.
     */
    String BROKER_URL_PROPERTY = "locked/agent.brokerUrl";

    /**
     * The JMS broker hostname.
     */
    String BROKER_HOST_PROPERTY = "locked/agent.jms.remote.host";

    /**
     * The JMS broker port.
     */
    String BROKER_PORT_PROPERTY = "locked/agent.jms.remote.port";


    
    /**
     * Suffix of the property holding the java home.
     */
    String JAVA_HOME_PROPERTY_SUFFIX = "/java.home";

    /**
     * The queue given to the agent by the server
     */
    String AGENT_DEST_PROPERTY = "locked/agent.jms.agent.destination";

    /**
     * The queue that the server listens on
     */
    String SERVER_DEST_PROPERTY = "locked/agent.jms.server.destination";
    
    /**
     * Proxy host propety.
     */
    String PROXY_HOST_PROPERTY = "locked/agent.http.proxy.host";

    /**
     * Proxy port property.
     */
    String PROXY_PORT_PROPERTY = "locked/agent.http.proxy.port";

    /**
     * Keys for the agent keystore location and its password. The "locked/" prefix is part of each
     * key string.
     */
    String KEYSTORE_PROPERTY = "locked/agent.keystore";
    String KEYSTORE_PASSWORD_PROPERTY = "locked/agent.keystore.pwd";

    /**
     * Whether the server should be configured for SSL client authentication
     */
    String MUTUAL_AUTH_PROPERTY = "locked/agent.mutual_auth";

    /**
     * Whether the server should disable SSL full encryption
     */
    String JMS_DISABLE_FULL_ENCRYPTION = "agent.jms.disable_full_encryption";

    /**
     * The initial server url property
     */
    String INITIAL_SERVER_URL = "server.url";

    /**
     * The property used in coniguring the agent for the enabling comm 2017.
     */
    String EXP_COMM2017_ENABLED = "experimental.comm2017.enabled";

    /**
     * The property used to configure the agent comm 2017 networking with the server's conmm 2017 network.
     */
    String EXP_COMM2017_AGENT_SERVER_URI = "experimental.comm2017.agent.server.uri";
    /**
     * Paired with EXP_COMM2017_AGENT_SERVER_URI above. Like the other experimental keys, it has no
     * "locked/" prefix.
     */
    String EXP_COMM2017_AGENT_PROXY_ADDRESS = "experimental.comm2017.agent.proxy.address";

    /**
     * Unlike most agent keys here, this one has no "locked/" prefix.
     */
    String ZOS_SERVER_TOKEN = "server.token";
    
    
    /**
     * Base name for the agent environment script.
     */
    String AGENT_ENVIRONMENT_SCRIPT = "setenv." + (Os.isFamily("windows") ? "bat" : "sh");
    
    /**
     * Base name for the agent properties file 
     * provided to all resources/plugins
     */
    String AGENT_ENVIRONMENT_FILE = "env.properties";

    // start stop/monitor properties
    String AGENT_LOCK_FILE_PROPERTY = "agent.sa.lockFile";
    /**
     * Each _DEFAULT constant sits directly under the _PROPERTY key it goes with.
     */
    String AGENT_LOCK_FILE_DEFAULT = "agent.lck";

    String AGENT_LOG_TO_CONSOLE_PROPERTY = "agent.log.to.console";

    // dialogue properties
    String AGENT_SA_DIALOGUE_DIR_PROPERTY = "agent.sa.dialogue.dir";
    /**
     * Relative paths with forward slashes; they have no leading "/".
     */
    String AGENT_SA_DIALOGUE_DIR_DEFAULT = "var/sa/dialogue";

    String AGENT_SA_INBOUND_DIR_PROPERTY = "agent.sa.inbound.dir";
    String AGENT_SA_INBOUND_DIR_DEFAULT = "var/sa/inbound";
    
    String AGENT_SA_OUTBOUND_DIR_PROPERTY = "agent.sa.outbound.dir";
    String AGENT_SA_OUTBOUND_DIR_DEFAULT = "var/sa/outbound";

    // retry property
    String AGENT_SA_RETRY_ON_START_PROPERTY = "agent.sa.retryOnStart";
    /**
     * Stored as the string "true", since property values are strings.
     */
    String AGENT_SA_RETRY_ON_START_DEFAULT = Boolean.TRUE.toString();
    
    // apikey property
    String AGENT_SA_DIALOGUE_APIKEY_PROPERTY = "agent.sa.dialogue.apiKey";
    
    // failover handler property
    String FAILOVER_HANDLER_DISABLED = "agent.HttpFailoverHandler.disabled";

    String PLUGIN_JAVA_OPTS_FILE_PROP = "plugin.javaopts.file"; 
    /**
     * The leading "/" makes this a suffix to be appended to a directory path.
     * WORKER_ARGS_CONF_FILE below is a relative path instead.
     */
    String PLUGIN_JAVA_OPTS_FILE = "/conf/plugin-javaopts.conf";
    String WORKER_ARGS_CONF_FILE = "bin/worker-args.conf";
    /**
     * Starts with "../", so as a relative File it resolves against the parent of the working
     * directory.
     */
    String PLUGIN_DIRECTORY = "../var/plugins";

    // These indicate the locations of data services directories.
    String ROOT_DIR = "ds/root.dir";
    /**
     * The *_SYSTEM variants use dots where the ds/ keys use a slash. Only the var, logs and temp
     * directories have one.
     */
    String VAR_DIR = "ds/var.dir";
    String VAR_DIR_SYSTEM = "ds.var.dir";
    String LOGS_DIR = "ds/logs.dir";
    String LOGS_DIR_SYSTEM = "ds.logs.dir";
    String TEMP_DIR = "ds/temp.dir";
    String TEMP_DIR_SYSTEM = "ds.temp.dir";
    String WORK_DIR = "ds/work.dir";
    String SHELL = "ds/shell";
    String LOCK_FILE = "ds/lock.file";

    // Agent naming schemes
    String SCHEME_HOST = "host";
    String SCHEME_HOST_PATH = "host-path";
    String SCHEME_CANONICAL_HOST = "canonical-host";
    String SCHEME_CANONICAL_HOST_PATH = "canonical-host-path";

    /*
     * contains a filename in which the installed version of the agent is held
     */
    String AGENT_INSTALLED_VERSION_LOCATION = "../conf/installed.version";
}
