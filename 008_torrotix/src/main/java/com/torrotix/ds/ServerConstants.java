package com.torrotix.ds;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Constants pertaining to the Server
 *
 */
public interface ServerConstants {
    /** Maximum number of rows to return from a list query. */
    public static final int MAX_LIST_QUERY = 500;

    /** Number of rows after which to commit batch */
    public static final int BATCH_COMMIT_QUERY_COUNT = 10000;

    /** Maximum number of rows to return from any select query. Must be larger than MAX_LIST_QUERY. */
    public static final int MAX_SELECT_QUERY_COUNT = 500000;

    /** A wildcard string for the UUID. */
    public static final String UUID_WILDCARD_STRING = "________-____-____-____-____________";

    /** The full name of the product in normal text. */
    public static final String PRODUCT_NAME_NORMAL = "TorroTix Deploy";

    /** The short name of the product without extra capitalization, punctuation, etc. */
    public static final String PRODUCT_NAME_SIMPLE = "ucd";

    /** Property name that keeps track of the vendor name */
    public static final String VENDOR_NAME = "vendor.name";

    /** Vendor name for ibm branding */
    public static final String IBM_VENDOR_NAME = "ibm";

    /** Vendor name for HCL branding */
    public static final String HCL_VENDOR_NAME = "hcl";

    /** The set of locales that we have message resources for. */
    public static final List<Locale> SUPPORTED_LOCALES =
            Collections.unmodifiableList(Arrays.asList(Locale.US, Locale.UK, Locale.SIMPLIFIED_CHINESE,
                    Locale.TRADITIONAL_CHINESE, Locale.JAPANESE, Locale.KOREAN, Locale.FRENCH, Locale.GERMAN,
                    Locale.ITALIAN, new Locale("pt", "BR"), new Locale("es", "ES"), new Locale("ru", "RU")));



    /** The type of the database, eg. "derby". */
    public static final String DATABASE_TYPE           = "database.type";

    /** The port on which the derby database listens. */
    public static final String DATABASE_DERBY_PORT     = "database.derby.port";

    /** The address on which the derby database listens. */
    public static final String DATABASE_DERBY_LISTEN_ADDRESS   = "database.derby.listen.address";

    /** The path to the derby database, relative to the server home directory. */
    public static final String DATABASE_DERBY_HOME     = "database.derby.home";

    /** Username for the database connection */
    public static final String HIBERNATE_CONNECTION_USERNAME = "hibernate.connection.username";

    /** Password for the database connection */
    public static final String HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";

    /** JDBC connection URL for the database connection */
    public static final String HIBERNATE_CONNECTION_URL = "hibernate.connection.url";

    /** Property for the server host. */
    public static final String SERVER_HOST = "server.host";

    /** Property for the port used for server-agent messages. */
    public static final String SERVER_PLAIN_PORT   = "install.server.web.port";

    /** Property for the port used for server-agent SSL messages. */
    public static final String SERVER_SSL_PORT     = "install.server.web.https.port";

    /** Property for specifying, in milliseconds, the shutdown grace period. */
    public static final String SERVER_GRACEFUL_SHUTDOWN_MS = "server.graceful.shutdown.ms";


    /** Keystore used to tie into SSL */
    public static final String SERVER_KEYSTORE = "server.keystore";

    /** Password the keystore is locked with. */
    public static final String SERVER_KEYSTORE_PASSWORD = "server.keystore.password";

    /** Password to the private key in the keystore. */
    public static final String SERVER_KEY_PASSWORD = "server.key.password";

    /** Turns mutual authentication on/off. */
    public static final String SERVER_MUTUAL_AUTH = "server.jms.mutualAuth";

    /** Trust store used between broker and agents */
    public static final String SERVER_TRUSTSTORE = "server.truststore";

    /** Password the trust store is locked with */
    public static final String SERVER_TRUSTSTORE_PASSWORD = "server.truststore.password";

    /** Property for the Endpoint ID used by server-agent messages. */
    public static final String SERVER_ENDPOINT_ID  = "server.endpointId";

    /** The limit on the size (in bytes) of a file to allow comparing between source and target in configuration comparison */
    public static final String SERVER_COMPARE_FILESIZE_LIMIT = "server.compare.filesize.limit";

    /** The default (if not set) size limit (in bytes) the comparison allows. */
    public static final long SERVER_COMPARE_FILESIZE_DEFAULT = 2L*1024*1024;  // 2MB

    /** Property for the encryption key alias */
    public static final String SERVER_ENCRYPT_KEY_ALIAS = "encryption.keystore.alias";

    /** Property for specifying the location of the keystore file */
    public static final String ENCRYPTION_KEYSTORE_FILE = "encryption.keystore";

    /** Property for specifying the keystore password */
    public static final String ENCRYPTION_KEYSTORE_PASSWORD = "encryption.keystore.password";

    /** AES in CBC mode with PKCS5 padding. */
    public static final String ENCRYPTION_ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /** Password the Tomcat keystore is locked with. */
    public static final String TOMCAT_KEYSTORE_PASSWORD   = "tomcat.keystore.password";

    /** The number of threads in the quartz job scheduler. */
    public static final String SCHEDULER_THREADS = "scheduler.threads";


    /** TEMP relative storage directory. */
    public static final File VFS_TEMP_STORAGE_DIR = new File("../var/temp");

    /** Name of the VFS repository */
    public static final String VFS_REPOSITORY_NAME = "repository";

    /** VFS repository directory */
    public static final File VFS_REPOSITORY_FILE = new File(ServerLayoutService.getInstance().getHaDir(), "var/repository");

    /** VC base directory. */
    public static final File VC_BASE_DIR = new File("../var/config");

    /** Patches directory. */
    public static final File PATCHES_DIR = new File(ServerLayoutService.getInstance().getHaDir(), "patches");

    /** Property for using an embedded broker for the event service. */
    public static final String EVENT_BROKER_EMBEDDED = "eventservice.broker.embedded";

    /** Property for setting the broker URL for the event service. */
    public static final String EVENT_BROKER_URL = "eventservice.broker.url";

    /** Property for setting the event consumer name. */
    public static final String EVENT_CONSUMER_NAME = "eventservice.consumer.name";

    /** Property for setting the event topic name. */
    public static final String EVENT_TOPIC_NAME = "eventservice.topic.name";

    /** Default for specifying the shutdown grace period in milliseconds. */
    public static final String DEFAULT_GRACEFUL_SHUTDOWN_MS = "10000";

    /** Name of the shutdown file. */
    public static final File SHUTDOWN_FILE = new File("shutdown");

    /** Name of the installed properties file. */
    public static final String PROPERTIES_FILE = "installed.properties";

    /** Name of the security-related properties file */
    public static final String SECURITY_PROPERTIES_FILE = "security-installed.properties";

    /** Relative path to the spooled email directory for the server */
    public static final String SPOOLED_EMAIL_DIR_RELATIVE_PATH = "spooled-email";

    /** Relative path for the failed spooled email directory for the server */
    public static final String SPOOLED_EMAIL_FAILED_DIR_RELATIVE_PATH = "spooled-email-failed";

    /** Property for the default recipient of server mail. */
    public static final String SERVER_EMAIL_DEFAULT_RECIPIENT = "deploy.mail.default_recipient";

    /** The port where JMS messages will be delivered over. */
    public static final String SERVER_JMS_PORT    = "server.jms.port";

    /** The URL to send to the Brokers for connection. */
    public static final String SERVER_BROKER_URL = "server.brokerUrl";

    /** The URL of the broker configuration. */
    public static final String SERVER_BROKER_CONFIG_URL = "server.brokerConfigUrl";

    /** The broker id used to connect to the broker administratively. */
    public static final String SERVER_BROKER_ID   = "server.brokerId";

    /** Determines if an embedded broker will be started when the server is started */
    public static final String SERVER_START_BROKER = "server.startBroker";

    /** The JMS Broker user name. */
    public static final String SERVER_BROKER_USERNAME = "server.broker.username";

    /** The password for the JMS Broker user. */
    public static final String SERVER_BROKER_PASSWORD = "server.broker.password";

    /** The id of the Endpoint corresponding to this agent, as set during registration. */
    public static final String ENDPOINT_ID_PROPERTY = "agent.endpoint.id";



    /** Property sheet name for custom configuration. */
    public static final String CUSTOM_PROP_SHEET_NAME = "custom";

    /** Property sheet name for template property definitions. */
    public static final String TEMPLATE_PROP_SHEET_NAME = "template";

    /** Property sheet name for process-type property definitions. */
    public static final String PROTOTYPE_PROP_SHEET_NAME = "prototype";




    /** The name of the {@link Activity} arg for failing on error. */
    public static final String DEPLOY_ACTIVITY_ALLOW_FAILURE = "allowFailure";

    /** The name of the {@link Activity} arg for using impersonation. */
    public static final String DEPLOY_ACTIVITY_USE_IMPERSONATION = "useImpersonation";

    /** The name of the {@link Activity} arg for the impersonation username. */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_USERNAME = "impersonationUsername";

    /** The name of the {@link Activity} arg for the impersonation group. */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_GROUP = "impersonationGroup";

    /** The name of the {@link Activity} arg for the impersonation password. */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_PASSWORD = "impersonationPassword";

    /** The name of the {@link Activity} arg for impersonating with sudo. */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_USE_SUDO = "impersonationUseSudo";

    /** The name of the {@link Activity} arg for the working directory. */
    public static final String DEPLOY_ACTIVITY_WORKING_DIR = "workingDir";

    /** The name of the {@link Activity} arg for the post processing script. */
    public static final String DEPLOY_ACTIVITY_POST_PROCESS_SCRIPT = "postProcessingScript";

    /** The name of the {@link Activity} arg for the precondition script. */
    public static final String DEPLOY_ACTIVITY_PRECONDITION_SCRIPT = "preconditionScript";

    /** The name of the {@link Activity} arg for the show hidden flag. */
    public static final String DEPLOY_ACTIVITY_SHOW_HIDDEN = "showHidden";





    /** Prefix for property references. */
    public static final String PROP_PREFIX = "p:";

    /** The prefix to use for system properties. */
    public static final String PROPERTY_SYSTEM_PREFIX = "system:";

    /** The prefix to use for component properties. */
    public static final String PROPERTY_COMPONENT_PREFIX = "cmp:";

    /** The prefix to use for environment properties. */
    public static final String PROPERTY_ENVIRONMENT_PREFIX = "env:";

    /** The prefix to use for application properties. */
    public static final String PROPERTY_APPLICATION_PREFIX = "app:";

    /** The prefix to use for snapshot properties. */
    public static final String PROPERTY_SNAPSHOT_PREFIX = "ss:";


    /** A property generated for the name of an environment. */
    public static final String PROPERTY_ENVIRONMENT_NAME =
        "environmentName";

    /** A property generated for the id of an environment. */
    public static final String PROPERTY_ENVIRONMENT_ID =
        "environmentId";

    /** A property generated for the name of an application. */
    public static final String PROPERTY_APPLICATION_NAME =
        "applicationName";

    /** A property generated for the id of an application. */
    public static final String PROPERTY_APPLICATION_ID =
        "applicationId";

    /** A property generated for the name of a component. */
    public static final String PROPERTY_COMPONENT_NAME =
        "componentName";

    /** A property generated for the id of a component. */
    public static final String PROPERTY_COMPONENT_ID =
        "componentId";

    /** A property generated for the name of a component version. */
    public static final String PROPERTY_COMPONENT_VERSION_NAME =
        "versionName";

    /** A property generated for the id of a component version. */
    public static final String PROPERTY_COMPONENT_VERSION_ID =
        "versionId";

    /** A property generated for the name of a snapshot. */
    public static final String PROPERTY_SNAPSHOT_NAME =
        "snapshotName";

    /** A property generated for the id of a snapshot. */
    public static final String PROPERTY_SNAPSHOT_ID =
        "snapshotId";


    /**
     * Property name "error". ACTIVITY_FAIL_FAST's comment names this same word, so renaming one
     * without the other breaks that link. Like every String literal field here, it is a
     * compile-time constant and is copied into calling classes at compile time. A changed value
     * reaches them only when they are recompiled.
     */
    public static final String PROPERTY_ERROR = "error";


    /** The activity metadata type */
    public static final String ACTIVITY_METADATA_TYPE =
        "activity.metadata.type";

    /** The activity log id */
    public static final String ACTIVITY_LOG_ID =
        "activity.log.id";

    /** The 2017 commands ID for Activity */
    public static final String ACTIVITY_COMM2017 = "activity.comm2017";
    /** The {@link User} id */
    public static final String ACTIVITY_USER_ID =
        "activity.user.id";

    /** The {@link User} name */
    public static final String ACTIVITY_USER_NAME =
        "activity.user.name";

    /** The Process id */
    public static final String ACTIVITY_PROCESS_ID =
        "process.id";

    /** The Process name */
    public static final String ACTIVITY_PROCESS_NAME =
        "process.name";

    /** The DeployRequest id */
    public static final String ACTIVITY_PROCESS_REQUEST_ID =
        "process.request.id";

    /** The WorkflowRequest id */
    public static final String ACTIVITY_PARENT_DEPLOYMENT_ID =
        "activity.parentDeploymentId";

    /** The DeploymentRequest id */
    public static final String ACTIVITY_APPLICATION_DEPLOYMENT_ID =
        "activity.applicationDeploymentId";

    /** The ResourceDeployment id */
    public static final String ACTIVITY_RESOURCE_DEPLOYMENT_ID =
        "activity.resourceDeploymentId";

    /** The ResourceDeployment reference */
    public static final String ACTIVITY_RESOURCE_DEPLOYMENT_REFERENCE =
        "activity.resourceDeploymentReference";

    /** The SnapshotVersion name */
    public static final String ACTIVITY_SNAPSHOT_NAME =
        "activity.snapshot.name";

    /** The SnapshotVersion id */
    public static final String ACTIVITY_SNAPSHOT_ID =
        "activity.snapshot.id";

    /** The WorkflowDefinition name */
    public static final String ACTIVITY_APPLICATION_PROCESS_NAME =
        "activity.applicationProcess.name";

    /** The WorkflowDefinition id */
    public static final String ACTIVITY_APPLICATION_PROCESS_ID =
        "activity.applicationProcess.id";

    /** The WorkflowDefinition version */
    public static final String ACTIVITY_APPLICATION_PROCESS_VERSION =
        "activity.applicationProcess.version";

    /** The Application name */
    public static final String ACTIVITY_APPLICATION_NAME =
        "activity.application.name";

    /** The Application id */
    public static final String ACTIVITY_APPLICATION_ID =
        "activity.application.id";

    /** The Environment name */
    public static final String ACTIVITY_ENVIRONMENT_NAME =
        "activity.application.environment.name";

    /** The Environment id */
    public static final String ACTIVITY_ENVIRONMENT_ID =
        "activity.application.environment.id";

    /** The ProcessDefinition name */
    public static final String ACTIVITY_COMPONENT_PROCESS_NAME =
        "activity.componentProcess.name";

    /** The ProcessDefinition id */
    public static final String ACTIVITY_COMPONENT_PROCESS_ID =
        "activity.componentProcess.id";

    /** The ProcessType id */
    public static final String ACTIVITY_COMPONENT_PROCESS_TYPE =
        "activity.componentProcess.type";

    /** The DesiredInventoryVersion id */
    public static final String ACTIVITY_DESIRED_INVENTORY_SNAPSHOT =
        "desired.inventory.snapshot";

    /** The ComponentVersion name */
    public static final String ACTIVITY_VERSION_NAME =
        "activity.version.name";

    /** The ComponentVersion id */
    public static final String ACTIVITY_VERSION_ID =
        "activity.version.id";

    /** The {@link PropertyContext} id */
    public static final String ACTIVITY_PROPERTY_CONTEXT_ID =
        "property.context.id";

    /** The Component name */
    public static final String ACTIVITY_COMPONENT_NAME =
        "activity.component.name";

    /** The Component id */
    public static final String ACTIVITY_COMPONENT_ID =
        "activity.component.id";

    /** The ComponentTemplate id */
    public static final String ACTIVITY_COMPONENT_TEMPLATE_ID =
        "activity.component.template.id";

    /** The Resource name */
    public static final String ACTIVITY_RESOURCE_NAME =
        "activity.resource.name";

    /** The Resource id */
    public static final String ACTIVITY_RESOURCE_ID =
        "activity.resource.id";

    /** The generic child Resource id */
    public static final String ACTIVITY_GENERIC_RESOURCE_ID =
        "resource.id";

    /** The Agent id */
    public static final String ACTIVITY_AGENT_ID =
        "agent.id";

    /** An {@link AgentPool} id */
    public static final String ACTIVITY_AGENT_POOL_ID =
        "activity.agent.pool.id";

    /** An {@link AgentPool} name */
    public static final String ACTIVITY_AGENT_POOL_NAME =
        "activity.agent.pool.name";

    /** The {@link Role} id */
    public static final String ACTIVITY_ROLE_ID =
        "activity.role.id";

    /** The {@link Tag} id */
    public static final String ACTIVITY_TAG_ID =
        "activity.tag.id";

    /** The {@link Tag} ids */
    public static final String ACTIVITY_TAG_IDS =
        "activity.tag.ids";

    /** The {@link Tag} id for component/process compatibility */
    public static final String ACTIVITY_ITERATION_TAG_ID =
        "activity.iteration.tag";

    /** The {@link Tag} id for component/process compatibility */
    public static final String ACTIVITY_COMPONENT_TAG_ID =
        "activity.component.tag.id";

    /** Flag marking an activity as not needed */
    public static final String ACTIVITY_NOT_NEEDED =
        "activity.not.needed";

    /** The id of the {@link ApplicationProcessRequest} from which an
     *  activity will grab its result blob */
    public static final String ACTIVITY_APP_REQUEST_ID =
        "activity.app.request.id";

    /** The id of the {@link ComponentProcessRequest} from which an
     *  activity will grab its result blob */
    public static final String ACTIVITY_COMP_REQUEST_ID =
        "activity.comp.request.id";

    /** The reference to the current activity being run */
    public static final String ACTIVITY_ACTIVITY_REFERENCE =
        "activity.reference";

    /** The reference to the fault message of the last exception */
    public static final String ACTIVITY_FAULT_MESSAGE =
        "activity.fault.message";

    /** The reference to the fault type of the last exception */
    public static final String ACTIVITY_FAULT_TYPE =
        "activity.fault.type";

    /** The reference to the fault trace of the last exception */
    public static final String ACTIVITY_FAULT_TRACE =
        "activity.fault.trace";

    /** The folder definition for the current activity */
    public static final String ACTIVITY_WORKING_DIR =
        "working.dir";

    /** The report runtime home */
    public static final String ACTIVITY_REPORT_REPORT_HOME_ID =
        "reportRuntimeHome";

    /** The report definition id */
    public static final String ACTIVITY_REPORT_DEFINITION_ID =
        "reportDefinitionId";

    /** The report trace id */
    public static final String ACTIVITY_REPORT_TRACE_ID =
        "reportTraceId";

    /** The flag used to run Activities only on first */
    public static final String ACTIVITY_RUN_ON_FIRST_ONLY =
        "runOnlyOnFirst";

    /** The offline resources during Activity execution */
    public static final String ACTIVITY_OFFLINE_RESOURCES =
        "offlineResources";

    /** The maximum number of iterations for an activity */
    public static final String ACTIVITY_MAX_ITERATIONS =
        "maxIteration";

    /** The maximum number of component iterations for an activity */
    public static final String ACTIVITY_MAX_COMPONENT_ITERATIONS =
        "maxCompIteration";

    /**
     * Activity property name for the properties of the current iteration. The key is
     * "iterationProperties". ACTIVITY_TRACE_ITERATION_PROPERTIES differs only by the "trace"
     * prefix, so the two are easy to swap by mistake.
     */
    public static final String ACTIVITY_ITERATION_PROPERTIES =
        "iterationProperties";

    /**
     * Activity property name "traceIterationProperties". It is the traced counterpart of
     * ACTIVITY_ITERATION_PROPERTIES and is a separate key. A value stored under one is not visible
     * under the other.
     */
    public static final String ACTIVITY_TRACE_ITERATION_PROPERTIES =
        "traceIterationProperties";

    /**
     * Activity property name for the secure values of the current iteration. The key is
     * "iterationSecureValues" and it is separate from the plain iteration properties key.
     */
    public static final String ACTIVITY_ITERATION_SECURE_VALUES =
        "iterationSecureValues";

    /** Failfast flag for stopping on `error`. */
    public static final String ACTIVITY_FAIL_FAST =
            "failFast";

    /** the workflow nesting depth */
    public static final String WORKFLOW_DEPTH =
        "workflowDepth";




    /**
     * Key for the URL that application post-deploy results are PUT to. It pairs with
     * APP_POST_DEPLOY_MESSAGE, and the two are read as a URL/message pair.
     */
    public static final String APP_POST_DEPLOY_PUT_URL =
        "post-deploy-put-url";

    /**
     * Key for the message body sent with APP_POST_DEPLOY_PUT_URL.
     */
    public static final String APP_POST_DEPLOY_MESSAGE =
        "post-deploy-message";

    /**
     * Key for the URL that child status is PUT to. It pairs with CHILD_STATUS_MESSAGE.
     */
    public static final String CHILD_STATUS_PUT_URL =
        "child-status-put-url";

    /**
     * Key for the message body sent with CHILD_STATUS_PUT_URL.
     */
    public static final String CHILD_STATUS_MESSAGE =
        "child-status-message";

    /**
     * Key for the post-deploy URL of the insights variant. Its value is the
     * APP_POST_DEPLOY_PUT_URL value with an "insights-" prefix, so both can be set at once without
     * clashing.
     */
    public static final String INSIGHTS_APP_POST_DEPLOY_PUT_URL =
        "insights-post-deploy-put-url";

    /**
     * Key for the message body sent with INSIGHTS_APP_POST_DEPLOY_PUT_URL. It carries the same
     * "insights-" prefix as its URL key.
     */
    public static final String INSIGHTS_APP_POST_DEPLOY_MESSAGE =
        "insights-post-deploy-message";

    /** Internal runtime property marking that a failure was caught */
    public static final String RUNTIME_PROPERTY_FAILURE_CAUGHT = "_SYS_FAILURE_CAUGHT";


    /**
     * Approval key for a snapshot id. Its value "snapshotId" equals PROPERTY_SNAPSHOT_ID, so a map
     * holding both keys keeps only one entry. Change both together, or neither, wherever the two
     * names must match.
     */
    public static final String APPROVAL_SNAPSHOT_ID = "snapshotId";

    /**
     * Approval key for an environment id. Its value "environmentId" equals
     * PROPERTY_ENVIRONMENT_ID, so the same collision rule applies as for APPROVAL_SNAPSHOT_ID.
     */
    public static final String APPROVAL_ENVIRONMENT_ID = "environmentId";

    /**
     * Property name "resourcePath". It has no prefix of its own, unlike the "activity."-prefixed
     * keys above.
     */
    public static final String RESOURCE_PATH_PROP = "resourcePath";

    /** The property maintaining the server's unique ID (representing all HA servers) */
    public static final String SERVER_UNIQUE_ID = "server.unique.id";

    /** License code indicator signifying that the service validation is disabled. */
    public static final String RCL_DISABLED = "#DEVMODE#";

    /** License code indicator signifying the example license url */
    public static final String EXAMPLE_RCL_URL = "27000@licenses.example.com";

    /** The id of the built in system team that contains predefined roles */
    public static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000";

    /** The id of the DB lock to use for the workflow history cleanup job */
    public static final UUID HISTORY_CLEANUP_LOCK =
        UUID.fromString("30000000-0000-0000-0000-000070000000");

    /** The id of the DB lock to use for the workflow trace cleanup job */
    public static final UUID WORKFLOW_TRACE_CLEANUP_LOCK =
        UUID.fromString("30000000-0000-0000-0000-000070000001");

    /** The id of the DB lock to use for the environment template meta operations */
    public static final UUID ENVIRONMENT_TEMPLATE_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000001");

    /** The id of the DB lock to use for the process meta operations */
    public static final UUID PROCESS_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000002");

    /** The id of the DB lock to use for maintaining state on a certain plugin usage */
    public static final UUID PROCESS_PLUGIN_USAGE_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000003");

    /** The id of the DB lock to use for maintaining state during a process role requirements update */
    public static final UUID PROCESS_REQ_ROLE_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000004");

    /** The id of the DB lock to use for the permissions system meta operations */
    public static final UUID SECURITY_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000005");

    /**
     * DB lock id for tag meta operations. It continues the 40000000-...-8000000N sequence of the
     * meta locks above as N = 6. It must differ from every other lock id here. Two operations
     * given the same id would serialize on one lock.
     */
    public static final UUID TAG_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000006");

    /**
     * DB lock id for template meta operations, next in the same sequence (N = 7). Keep it distinct
     * from TAG_META_LOCK and the other meta locks for the same reason.
     */
    public static final UUID TEMPLATE_META_LOCK =
        UUID.fromString("40000000-0000-0000-0000-000080000007");

    /**
     * Fixed id for the system default token restriction. It is not generated at run time, so every
     * server and restart sees the same value. UUID.fromString parses it when the interface is
     * first initialized. A malformed string would throw IllegalArgumentException there, and any
     * first access to a non-constant field (UUID, File or List) would then fail.
     */
    public static final UUID SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID =
        UUID.fromString("20000001-0001-0001-0001-000000000000");

    /** The property name for the connection pool timeout for LDAP connections */
    public static final String LDAP_POOL_TIMEOUT = "com.sun.jndi.ldap.connect.pool.timeout";

    /** The property name for the connection pool protocol for LDAP connections */
    public static final String LDAP_POOL_PROTOCOL = "com.sun.jndi.ldap.connect.pool.protocol";

    /** The property name for the connection pool authentication for LDAP connections */
    public static final String LDAP_POOL_AUTHENTICATION = "com.sun.jndi.ldap.connect.pool.authentication";

    /** Property indicating whether JMX monitoring is enabled or not */
    public static final String JMX_MONITORING_ENABLED = "jmx.monitoring.enabled";

    /** Property indicating how often an update should be broadcast to peer servers */
    public static final String JMX_MONITORING_HA_UPDATE_INTERVAL = "jmx.monitoring.ha.update.interval";

    /** Used for date math and calculation operations */
    public static final long MS_IN_DAY = 1000 * 60 * 60 * 24;

    // System properties below are reserved for experimental features

    /** Property indicating whether the experimental 2017 communication service will be activated */
    public static final String EXP_COMM2017_ENABLED = "experimental.comm2017.enabled";

    /** Property for 2017 servers to recognize the servers that they are peers with */
    public static final String EXP_COMM2017_SERVER_PEERS = "experimental.comm2017.server.agentcomm.peers";

    /** Property identifying the communication port for the 2017 communication */
    public static final String EXP_COMM2017_SERVER_PORT = "experimental.comm2017.server.agentcomm.port";

    /** Property for the bindable address to use for agent communication */
    public static final String EXP_COMM2017_SERVER_HOST = "experimental.comm2017.server.agentcomm.host";

    /** Property for specifying the location of the 2017 server keystore file */
    public static final String EXP_COMM2017_SERVER_KEYSTORE2017 = "experimental.comm2017.server.keystore2017";

    /** Property for specifying the 2017 server keystore password */
    public static final String EXP_COMM2017_SERVER_KEYSTORE2017_PASSWORD = "experimental.comm2017.server.keystore2017.password";

    /** Property for enabling the Safe Editing feature */
    public static final String SAFE_EDIT_ENABLED = "experimental.safeEdit.enabled";
}
