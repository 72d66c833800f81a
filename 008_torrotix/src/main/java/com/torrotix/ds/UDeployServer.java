/*
 * Boots and stops the deploy server process. main sets JVM-wide properties, stores a singleton and
 * runs it. The overridden start then brings subsystems up in a fixed order, because most steps
 * publish objects into static lookups or the ServiceRegistry that later steps read: the
 * transaction manager first, then HA locks, security, versioned configuration, properties and seed
 * data, licensing, events, notifications, workflow, plugins, codestation, and finally the JMS
 * broker and agent messaging. shutdown stops them in roughly reverse order, each in its own
 * try/catch so one failure does not skip the rest. The two test entry points replay a subset of
 * the same steps.
 */
package com.torrotix.ds;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityLookup;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreLockManager;
import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_topology.AgentTopologyTrackerForServer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.air.devilfish.common.CachingSaDialogueStore;
import com.torrotix.air.devilfish.common.DefaultSaAppRegistry;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.DefaultSaMessageSender;
import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.MemorySaMessageStore;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageStore;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.jms.JmsBridgeUtilConfig;
import com.torrotix.air.devilfish.jms.JmsLegacyServerTopicListener;
import com.torrotix.air.devilfish.jms.JmsServerQueueSaTransport;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.halock.HALockManagerImpl;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.InventoryFactory;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDefCreatedListener;
import com.torrotix.air.property.prop_def.PropDefDefaultValueListener;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.AsynchronousEventService;
import com.torrotix.air.services.event.Broker;
import com.torrotix.air.services.event.ConnectionStrategyJMSTopicEventService;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.EventService;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStoreHibernate;
import com.torrotix.air.workflow.trace.WorkflowTraceUpgrader;
import com.torrotix.commons.fileutils.FileExtensionFilter;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.container.tomcat.Container;
import com.torrotix.ds.cleanup.ArtifactCleanupEventListener;
import com.torrotix.ds.cleanup.ArtifactCleanupScheduledEvent;
import com.torrotix.ds.cleanup.CleanupAuditLogsEventListener;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupEventListener;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupEventListener;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupScheduledEvent;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.network.ActiveMQNetworkConnectorManager;
import com.torrotix.ds.network.NetworkRelay;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.pattern.automation.StackExecutionService;
import com.torrotix.ds.pattern.config.PatternApplicationProcessVCHelper;
import com.torrotix.ds.perftrace.UDPerfTracerImpl;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.PropSheetDefReadInterceptor;
import com.torrotix.ds.persistence.PropSheetDefWriteInterceptor;
import com.torrotix.ds.persistence.PropSheetReadInterceptor;
import com.torrotix.ds.persistence.PropSheetWriteInterceptor;
import com.torrotix.ds.persistence.database.DerbyHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.TransactionLifecycleInterceptor;
import com.torrotix.ds.persistence.database.UDSessionLookup;
import com.torrotix.ds.persistence.database.UDTxManager;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.ComponentVersionIntegrityInterceptor;
import com.torrotix.ds.persistence.versioned.ParentChildDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityReadInterceptor;
import com.torrotix.ds.persistence.versioned.TemplateWriteInterceptor;
import com.torrotix.ds.persistence.versioned.UDVCConfiguration;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginAckTimeoutRunnable;
import com.torrotix.ds.plugin.UDHAExecReqResender;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginLoader;
import com.torrotix.ds.property.UDPropSheetDefFactoryImpl;
import com.torrotix.ds.property.UDPropSheetFactoryImpl;
import com.torrotix.ds.property.UDPropSheetLookup;
import com.torrotix.ds.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.rcl.tracking.AgentUsageCollector;
import com.torrotix.ds.rcl.tracking.WaterMarkCollectionScheduledEvent;
import com.torrotix.ds.rcl.tracking.WaterMarkEventListener;
import com.torrotix.ds.repl.codestation.ArtifactsResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.AsmResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.BmResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.CodestationServiceUCD;
import com.torrotix.ds.repl.codestation.PtrStoreLockManagerUCD;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.scheduler.SchedulerService;
import com.torrotix.ds.security.UDSecurityPolicy;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.event.EventSendingNotifierFactory;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentTaskBatcher;
import com.torrotix.ds.subsys.deploy.agent.AgentTopologyTrackerAgentDetectionStrategy;
import com.torrotix.ds.subsys.deploy.agent.GetAgentMetadataListener;
import com.torrotix.ds.subsys.deploy.agent.UDAgentManager;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystem;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystemFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesVCHelper;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesVCHelper;
import com.torrotix.ds.subsys.deploy.agent.jms.SecretKeyPersister;
import com.torrotix.ds.subsys.deploy.agent.jms.UDJmsBridgeUtilConfig;
import com.torrotix.ds.subsys.deploy.agent.jms.UDSecretKeyPersister;
import com.torrotix.ds.subsys.deploy.agent.jms.UDSecretKeyStore;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.PromotedComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.SecretSourceImpl;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenEngine;
import com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployCalendarEventListener;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraphRepo;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverImpl;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverLookup;
import com.torrotix.ds.subsys.deploy.workflow.trace.ComponentEnvironmentIteratorTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.notification.ApplicationProcessNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApprovalCompletedEventListener;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.TaskCreatedEventListener;
import com.torrotix.ds.subsys.process.SecuredPersistentProcessVCHelper;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportEventListener;
import com.torrotix.ds.subsys.report.domain.ReportVCHelper;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentCountReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationAverageReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationSumReport;
import com.torrotix.ds.subsys.report.domain.deployment_report.DeploymentReport;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecurityReportApplication;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecurityReportComponent;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecurityReportEnvironment;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecurityReportResource;
import com.torrotix.ds.subsys.report.domain.security_report.user.SecurityReportUser;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.script.PostProcessingScriptVCHelper;
import com.torrotix.ds.subsys.synchronization.UDEmailLocking;
import com.torrotix.ds.subsys.system.PatchDetails;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessVCHelper;
import com.torrotix.ds.subsys.upgrade.HAUpgraderLockingSupport;
import com.torrotix.ds.subsys.upgrade.vc.ComponentSourceConfigPropertyUpgrade;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.IDGeneratorSeqRand;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.LocalAccessManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.LoginConfiguration;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.security.token.AuthTokenCleanupService;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.StagingDirectoryFactory;
import com.torrotix.vfs.util.FileDeletionReferenceListener;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import javax.crypto.SecretKey;
import javax.security.auth.login.Configuration;

import net.sf.ehcache.CacheManager;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionException;
import org.hibernate.Transaction;
import org.jdom.JDOMException;

/**
 * Server entry point and lifecycle owner. Each subsystem it starts is kept in a field or a lookup
 * so that shutdown can find it again, and a null field at shutdown means that subsystem never
 * started.
 */
public class UDeployServer
    extends Container
    implements ServerConstants {
    
    private static final Logger log = Logger.getLogger(UDeployServer.class);
    

    /**
     * System property that ActiveMQ reads to decide which packages it will deserialize.
     * setEarlySystemProperties fills it in only when nothing has set it yet.
     */
    private final static String AMQ_SERIALIZATION_FLAG = "org.apache.activemq.SERIALIZABLE_PACKAGES";
    /**
     * System property that ActiveMQ reads for the position of its BouncyCastle provider. It is
     * filled in only when unset, so a value given on the command line wins.
     */
    private final static String AMQ_CRYPTO_POSITION = "org.apache.activemq.broker.BouncyCastlePosition";
    
    /**
     * Legacy topic on which JmsLegacyServerTopicListener receives agent messages. It exists
     * alongside the queue transport rather than replacing it.
     */
    public static final String receiveTopicName_LEGACY = "serverTopic";
    /**
     * Queue that JmsServerQueueSaTransport consumes. Paired with sendTopicName, it forms the
     * server side of the agent message transport built in startSaContainer.
     */
    public static final String receiveQueueName = "serverQueue";
    /**
     * Topic that the queue transport publishes outbound agent messages on.
     */
    public static final String sendTopicName = "agentTopic";
    public static final String relayedAgentQueueName = "relayedAgentQueue";
    /**
     * Topic name handed to ConnectionStrategyJMSTopicEventService. Events sent on it are shared
     * over JMS through the same connector that carries agent traffic.
     */
    public static final String jmsEventDestinationName = "DistributedEvents";
    
    /**
     * Key in the server properties, not a system property, that setHA reads. When it is "true" the
     * server runs in multi-server mode: the Hibernate second-level cache is turned off, agents are
     * not marked offline at start, the dialogue store is not cached, and JMX monitoring may start.
     */
    public static final String MULTI_SERVER = "com.torrotix.ds.UDeployServer.multiserver";
    /**
     * Key in the server properties that isAgentCommunicationAlwaysEncrypted reads.
     * Boolean.parseBoolean accepts "true" in any letter case, and a missing key or any other text
     * means false.
     */
    public static final String AGENT_COMM_ALWAYS_ENCRYPTED = "server.agentCommunicationAlwaysEncrypted";
    /**
     * Read with Integer.getInteger, so it must be a JVM system property and not an entry in the
     * properties file. It sets a floor on the workflow thread pool and defaults to 10.
     */
    public static final String WORKFLOW_THREAD_POOL_SIZE = "workflow.thread.pool.min.size";
    /**
     * Read with Boolean.getBoolean in initSSLSettings, so only the system property with the exact
     * value "true" (in any case) skips the check for older agents.
     */
    public static final String FORCE_NO_SSL = "com.torrotix.ds.UDeployServer.forceNoSSLv3";
    
    /**
     * Static flag written by setJMXMonitor near the end of start and read through getJMXMonitor.
     * It stays false until start reaches that step.
     */
    private static boolean jmxMonitor = false;
    
    /**
     * Singleton set by main or initializeForTesting. getInstance returns null before either has
     * run, and reinitializeForTesting relies on it already being set.
     */
    private static UDeployServer instance = null;
    
    /**
     * Supplies the session factory that startWorkflowEngine builds its own TxManager from. It is
     * set by startPersistence, or handed in directly by the test entry points.
     */
    private HibernateUtil2 hibernateUtil2;
    /**
     * Created only when database.type is derby. shutdown uses the same usingDerby check before
     * touching it, so it is never read while it is null.
     */
    private DerbyHelper derbyHelper;
    private WorkflowRuntime workflowRuntime;
    /**
     * Assigned by both startSynchronousEventService and startEventService. Whichever runs last
     * owns the reference that shutdown and stopEventService stop.
     */
    private CalendarEntryNotificationService eventScheduler;
    private EmailSpoolManager spoolManager;
    private Broker broker;
    /**
     * Created in startPersistence. At shutdown its open transactions are collected and rolled back
     * before Hibernate is closed.
     */
    private TransactionLifecycleInterceptor transactionLifecycleInterceptor;
    /**
     * Async event service created in startEventService. startEmail passes it to
     * NotificationService.initialize, so it must exist before notifications are configured.
     */
    private EventService asyncEventService;
    /**
     * JMS connection strategy started in startNetworkSystem. The transport, the legacy topic
     * listener, the topic event service and the topology tracker all share this one connection.
     */
    private ConnectionStrategy connector;
    private SaContainer container;
    private RepoIntegrationService integrationService;
    private AuthTokenCleanupService deleteExpiredAuthTokensService;
    private CodestationService codestationService;
    /**
     * Multi-server flag set by setHA as the first configuration step of start. Persistence, the
     * network system and the dialogue store choice all branch on it, so it must be set before any
     * of them run.
     */
    private boolean ha;
    /**
     * Built as "server-" plus the broker id in startNetworkSystem. getBrokerId and
     * logDiagnosticInfo dereference it, so they must not be called before the network system has
     * started.
     */
    private ServerId serverId;
    private WorkflowTraceUpgrader workflowTracerUpgrader;
    private ComponentSourceConfigPropertyUpgrade compSourceConfigPropUpgrader;
    private Repository repository;
    /**
     * Assigned only when startNetworkSystem gets as far as the agent manager. shutdown uses its
     * non-null value as the sign that the container, connector and manager all need stopping.
     * Being volatile makes the assignment visible to other threads.
     */
    private volatile AgentManager agentManager;
    /**
     * Only set when the comm2017 feature is enabled. shutdown skips it when it is null.
     */
    private AgentCommunicationSystem agentCommSystem;
    
    /**
     * setEarlySystemProperties runs before the instance exists, so the ActiveMQ and Derby settings
     * are in place before any server code creates those libraries' objects. The instance is stored
     * before run so getInstance works during startup. Any Throwable prints a stack trace and ends
     * the JVM with status 1.
     */
    public static void main(String[] args) {
        setEarlySystemProperties();
        
        instance = new UDeployServer();

        try {
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Sets system properties that must be set early in the server startup
     * process.
     */
    static void setEarlySystemProperties() {
        // Have Derby log SQL query plans.
        System.setProperty("derby.language.logQueryPlan", "true");

        // Unless already configured, allow ActiveMQ to serialize/deserialize
        // classes over the JMS bus only from the packages the connector trusts.
        if (System.getProperty(AMQ_SERIALIZATION_FLAG) == null) {
            // A comma-separated list of package prefixes that ActiveMQ will accept when
            // deserializing objects received over the JMS bus.
            System.setProperty(AMQ_SERIALIZATION_FLAG, "java.lang,java.util,java.net,com.torrotix");
        }

        // Unless already configured, set the ActiveMQ BouncyCastle provider position.
        if (System.getProperty(AMQ_CRYPTO_POSITION) == null) {
            // The position is given as the text form of Integer.MAX_VALUE, which is "2147483647".
            System.setProperty(AMQ_CRYPTO_POSITION, String.valueOf(Integer.MAX_VALUE));
        }
    }
    
    /**
     * Returns null until main or initializeForTesting has assigned the singleton.
     */
    public static UDeployServer getInstance() {
        return instance;
    }
    
    /**
     * Test bootstrap that takes a ready HibernateUtil2 instead of calling startPersistence. The
     * caller must already have put a manager into UDTxManagerLookup, because startHALockManager
     * and startVC read it. Unlike start, it uses the synchronous event service and skips network,
     * notification, codestation security checks and the container start.
     */
    public static void initializeForTesting(HibernateUtil2 hibernateUtil2) throws Exception {
        instance = new UDeployServer();
        instance.hibernateUtil2 = hibernateUtil2;
        // initProperties is inherited. It must run before initializeUniqueId and
        // SystemConfiguration.initialize, which both read getProps.
        instance.initProperties();
        
        instance.initializeUniqueId();
        SystemConfiguration.initialize(instance.getProps());
        
        instance.startScheduler();
        
        instance.startSecuritySystem();
        
        instance.startHALockManager();
        
        instance.startVC();
        
        instance.startVFS();
        
        instance.startProperties();
        // Sets the system user on this thread before seed data is created, so the versioned saves
        // in checkOrCreateSeedVersionedData run as that user.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        instance.checkOrCreateSeedVersionedData();
        
        instance.startInventory();
        
        // The synchronous service registers both the cleanup and the property-definition
        // listeners. This gives tests events without the async machinery.
        instance.startSynchronousEventService();
        
        // Runs after startSynchronousEventService here, so the property event sender ends up being
        // this second service's.
        instance.startPropertyEventService();
        
        instance.startWorkflowEngine();
        
        instance.startPlugins();
        
        instance.configureReplicatedCodestation();

        instance.startLicensing();
        
        log.info("TorroTix Deploy server started.");
    }
    
    /**
     * Reruns the test bootstrap on the existing singleton, which must already exist or the first
     * line throws. Both interceptor registries are cleared first, so the registrations that
     * startProperties and startVC make again start from an empty registry. It skips
     * startPropertyEventService and configureReplicatedCodestation.
     */
    public static void reinitializeForTesting(HibernateUtil2 hibernateUtil2) throws Exception {
        instance.hibernateUtil2 = hibernateUtil2;
        instance.initProperties();
        
        instance.initializeUniqueId();
        SystemConfiguration.initialize(instance.getProps());
        
        InterceptorRegistryLookup.getInterceptorRegistry().clear();
        InterceptorRegistry.getInstance().clear();
        
        instance.startScheduler();
        
        instance.startSecuritySystem();
        
        instance.startHALockManager();
        
        instance.startVC();
        
        instance.startVFS();
        
        instance.startProperties();

        UserLookup.setUser(UserLookup.getSystemUser());
        
        instance.checkOrCreateSeedVersionedData();
        
        instance.startInventory();
        
        instance.startSynchronousEventService();
        
        instance.startWorkflowEngine();

        instance.startPlugins();

        instance.startLicensing();
        
        log.info("TorroTix Deploy server started.");
    }
    
    /**
     * Returns the relative path "..", so whatever uses it resolves against the process working
     * directory.
     */
    public static String getDir() {
        return "..";
    }
    
    /**
     * Protected, so instances come only from main, the test entry points or subclasses.
     */
    protected UDeployServer() {
        super();
    }

    
    @Override
    public void start() {
        try {
            // Creates the layout singleton before any step asks it for the HA directory, as
            // startSaContainer, initLogging and configureReplicatedCodestation do.
            ServerLayoutService.getInstance();
            // Must come before startPersistence, which turns off the second-level cache in
            // multi-server mode, and before the network and dialogue store setup, which read ha.
            setHA();
            
            // Bridging java.util.logging this early means libraries started later log through
            // log4j from their first message.
            bridgeJulLogging();

            // If FIPS was requested but is not active, this throws before anything is opened, and
            // start wraps that in its own RuntimeException.
            checkFips();
            
            // encrypt passwords passed and stored in plain-text
            encryptPasswords();
            
            startPerfTracer();
            
            // Initializes UDTxManagerLookup. Every later step that calls UDTxManagerLookup.get()
            // depends on this having run first.
            startPersistence();
    
            // The HA lock manager is built on the transaction manager, and startVC hands
            // UDHALockManagerLookup.get() to the Repository, so it has to sit between those two
            // steps.
            startHALockManager();
            
            startSecuritySystem();
            
            // Fills in server.unique.id before SystemConfiguration.initialize reads the
            // properties. configureReplicatedCodestation later parses that value as a UUID.
            initializeUniqueId();
            SystemConfiguration.initialize(getProps());
            
            startVC();
            
            // Aborts startup with a RuntimeException unless the install, appdata and database
            // version stamps are all identical.
            checkVersionStamps();

            logPatchDetails();
            
            // Runs after SystemConfiguration.initialize because it reads the default locale from
            // it.
            startTranslation();
            
            // Registers the SchedulerService that startAgentUsageTracking later fetches from the
            // ServiceRegistry.
            startScheduler();
            
            startVFS();
            
            // Installs a synchronous event sender for property-definition events before
            // startProperties and seed data creation can raise them.
            startPropertyEventService();

            startProperties();
            // Seed data creation uses the versioned session, so the system user is set on this
            // thread before it runs.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            // On an empty repository this writes the default property sheet and reports. It also
            // initializes the server id on every start.
            checkOrCreateSeedVersionedData();
            
            startInventory();

            // Chooses the license provider from vendor.name, refreshes the server and agent
            // licenses in one transaction, then starts the license cleaner.
            startLicensing();

            startAgentUsageTracking();
            
            // Must precede startNotificationService. startEmail passes asyncEventService to
            // NotificationService.initialize, and that field is only filled here.
            startEventService();            
            
            startNotificationService();
            
            startWorkflowEngine();

            // Plugins load after the workflow engine, each staged archive in its own transaction.
            startPlugins();
            
            WebConfig webConfig = WebConfig.getInstance();
            // Package prefix the web layer uses for task classes.
            webConfig.setTaskPackagePrefix("com.torrotix.ds.web.tasks");
    
            startRepoIntegration();
        
            // The four scheduling steps and the watermark step each run in their own forced
            // transaction and only log a RuntimeException. A scheduling failure leaves that job
            // unscheduled but does not stop startup.
            scheduleCleanup();
            
            scheduleAuditLogsCleanup();
            
            scheduleSourceConfigExecutionRecordCleanup();
            
            scheduleHistoryCleanup();
            
            scheduleWaterMarkCollectionEvent(); 
            
            // Empties the VFS temp storage directory on every start. An IOException is only
            // logged.
            cleanupDirectory(VFS_TEMP_STORAGE_DIR);
            
            configureReplicatedCodestation();
    
            // Runs before super.start, so any SSLv3 addition to
            // install.server.ssl.enabledProtocols is already in the system properties when the
            // inherited start runs.
            initSSLSettings();
            
            WebConfig.getInstance().setExceptionView("/error.jsp");
            
            super.start();
            
            // Installs the AES string algorithm as the default from this point on. When the
            // registered agent log service is the file-system one, it also gets an upload token
            // engine.
            initializeEncryptionKey();
            
            startWorkflowTraceUpgrader();
            
            startBackgroundUpgraders();
            
            // Starts the broker connection, the agent manager, the secure agent container and the
            // relay connectors. It also fills in server.endpointId and server.brokerId when they
            // are blank.
            startNetworkSystem();

            // Runs after startNetworkSystem, so values that step wrote into getProps, such as a
            // default endpoint id, are present when the properties are stored.
            storeProps();
            
            startResourceRoleRunner();
            
            startStackExecutionRunner();
            
            // Needs serverId, so it can only run after startNetworkSystem.
            logDiagnosticInfo();
            
            setJMXMonitor();
            // The monitor is only started when JMX monitoring is enabled and the server is in
            // multi-server mode. A single server with monitoring enabled starts nothing here.
            if (jmxMonitor) {
                MonitorImpl mdb = MonitorLookup.getMonitorImpl();
                if (ha) {
                    // The interval read from the properties is raised to at least 30 before the
                    // monitor uses it.
                    int jmxHAInterval = getJMXHAUpdateInverval();
                    
                    mdb.setRunInterval(jmxHAInterval);
                    mdb.start();
                }
            }
            
            log.info(String.format("%s server version %s started.",
                "TorroTix Deploy",
                InstalledVersion.getInstance().getVersion()));
        } 
        catch (Throwable e) {
            // Any failure in any step surfaces as one RuntimeException carrying the cause. Steps
            // that already succeeded are not undone here.
            throw new RuntimeException("Failed to start TorroTix Deploy", e);
        }
    }

    private void startPerfTracer() {
        // One tracer instance is shared by three lookups, so deploy, messaging and workflow
        // timings all go to the same object.
        UDPerfTracerImpl impl = new UDPerfTracerImpl();
        UDPerfTracerLookup.set(impl);
        DevilfishPerfTracerLookup.set(impl);
        WorkflowPerfTracerLookup.set(impl);
    }

    /**
     * Logs environment and database details once at startup. It reads serverId, so it must run
     * after the network system has started.
     */
    private void logDiagnosticInfo() {
        Properties props = getProps();
        TxManager txman = UDTxManagerLookup.get();

        String jdbcUrl = props.getProperty("hibernate.connection.url");;
        String uniqueId = props.getProperty("server.unique.id");

        log.info("=== Begin Diagnostic Info ===");
        
        /*
         * Temporarily raise the log level of DiagnosticLoggingUtil to INFO so
         * the following diagnostic messages are written.
         */
        Level previousLevel = Logger.getLogger(DiagnosticLoggingUtil.class).getLevel();
        // The diagnostics helper logs at INFO, which a stricter configured level would hide. Its
        // level is raised for these calls only and then set back to the previous value, which may
        // be null for an inherited level.
        Logger.getLogger(DiagnosticLoggingUtil.class).setLevel(Level.INFO);
        DiagnosticLoggingUtil.logTimezone();
        DiagnosticLoggingUtil.logJava();
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        DiagnosticLoggingUtil.logWorkingDirectory();
        DiagnosticLoggingUtil.logOS();
        DiagnosticLoggingUtil.logAvailableProcessors();
        DiagnosticLoggingUtil.logNetworkInfo();
        // And set config file logging back to what it was previously
        Logger.getLogger(DiagnosticLoggingUtil.class).setLevel(previousLevel);

        log.info("MultiServer? : " + ha);
        log.info("External URL: "+ SystemConfiguration.getInstance().getExternalURL());
        log.info("External User URL: "+ SystemConfiguration.getInstance().getExternalUserURL());
        log.info("Server Broker ID: " + serverId.toString());
        log.info("Server Unique ID: " + uniqueId);
        log.info("JDBC URL: " + jdbcUrl);

        // The connection metadata is fetched inside a short transaction. Any Throwable from this
        // block is logged only at debug level, so database diagnostics never stop startup.
        try {
            txman.begin();
            DatabaseMetaData mtdt;
            try {
                Connection conn = txman.getSession().connection();
                mtdt = conn.getMetaData();
            }
            finally {
                txman.end();
            }

            log.info("Database User name: " + mtdt.getUserName());
            log.info("DBMS name: " + mtdt.getDatabaseProductName());
            log.info("DBMS version: " + mtdt.getDatabaseProductVersion());
            log.info("Database Driver name: " + mtdt.getDriverName());
            log.info("Database Driver version: " + mtdt.getDriverVersion());
        }
        catch(Throwable e) {
        	if (log.isDebugEnabled()) {
                log.debug(e);
        	}
        }
        
        log.info("=== End Diagnostic Info ===");
    }
    
    /**
     * Logs every file inside each patch, with that patch's time formatted as month/day/year and
     * 12-hour clock with AM/PM. It also logs each patch that has no contents, each conflict from
     * PatchDetails, and "No patches found." when the map is empty. An IOException is logged and
     * startup continues.
     */
    private void logPatchDetails() {
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
        File patchesDir = SystemConfiguration.getInstance().getPatchesDir();
        PatchDetails patchDetails = new PatchDetails(patchesDir);
        
        try {
            Map<String, Long> timeMap = patchDetails.getPatchTimeMap();
            
            for (Map.Entry<String, List<String>> entry : 
                    patchDetails.getPatchChildrenMap().entrySet()) {
                String patchRelativePath = entry.getKey();
                
                for (String jarContent : entry.getValue()) {
                    String dt = formatDate
                            .format(timeMap.get(patchRelativePath)).toString();
                    log.info("patch " + patchRelativePath + ": " + jarContent + " " + dt);
                }
                
                // A patch whose content list is empty still gets one line, so no patch is missing
                // from the log.
                if (entry.getValue().size() == 0) {
                    log.info("patch " + patchRelativePath + ": no contents found!");
                }
            }
            
            for (Map.Entry<String, List<String>> entry : patchDetails
                    .getConflicts().entrySet()) {
                log.info("patch conflict " + entry.getKey() + ": "
                        + entry.getValue());
            }
            
            if (patchDetails.getPatchChildrenMap().entrySet().size() == 0) {
                log.info("No patches found.");
            }
        } catch (IOException e) {
            log.info("patch: IO error occurred!");
            if (log.isDebugEnabled()) {
            	log.debug(e);
            }
        }
    }
    
    /**
     * After the inherited SSL setup, it checks in a forced transaction whether any pre-FIPS agents
     * exist, unless the FORCE_NO_SSL system property is true. If any do, it warns and prepends
     * "SSLv3," to the enabled protocols, so "TLSv1.2" becomes "SSLv3,TLSv1.2".
     */
    @Override
    protected void initSSLSettings() {
        super.initSSLSettings();
        if (!Boolean.getBoolean(UDeployServer.FORCE_NO_SSL)) {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            boolean agentsRequireSSLv3;
            try {
                agentsRequireSSLv3 = getAgentFactory().getPreFIPSAgents().size() > 0;
            }
            finally {
                // forceEnd sits in the finally block, so the transaction is closed even if the
                // agent query throws.
                txman.forceEnd();
            }
            if (agentsRequireSSLv3) {
                log.warn(
                        "\nAgents have been detected that may not be able to connect\n" +
                        "to the server with SSLv3 disabled. SSLv3 is being re-enabled\n" +
                        "as a precaution. This may leave your server vulnerable to POODLE attacks.\n" +
                        "In order to remove this message and disable SSLv3, you may either:\n" +
                        "  1. Upgrade all old agents to the latest version. You may go to the URL\n" +
                        "     \"/rest/agent/sslv3agents\"\n" +
                        "     for a JSON array describing all old agents requring upgrade.\n" +
                        "  2. Force SSLv3 to be disabled by setting\n" +
                        "     \"" + FORCE_NO_SSL + "=true\"\n" +
                        "     in the server's installed.properties file. This may cause\n" +
                        "     certain agents to be unable to connect to the server.\n"
                );
                String enabledProtocols = System.getProperty("install.server.ssl.enabledProtocols");
                System.setProperty("install.server.ssl.enabledProtocols", "SSLv3," + enabledProtocols);
            }
        }
    }

    /**
     * Uses three separate transactions. The first creates seed data only when the current commit
     * is 0, meaning nothing has ever been committed to the versioned store. The second initializes
     * the server id on every start. The third sets up licensing only when this call created the
     * seed data, which is what marks a first start.
     */
    protected void checkOrCreateSeedVersionedData() {
        boolean makeEvalLicense = false;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long currentCommit = VCUtil.getInstance().getCurrentCommit();
            
            if (currentCommit == 0) {
                createSeedVersionedData();
                makeEvalLicense = true;
            }
            
            // Commits the seed data before the server id step, so a later failure there does not
            // roll back the reports.
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        txman.begin();
        
        try {
            getSystemConfiguration().initializeServerId();
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        /*
         * Only attempt to auto license eval server if this was the first
         * time UDeploy was starting up (eval install)
         */
        if (makeEvalLicense) {
            txman.begin();
            try {
                getSystemConfiguration().initializeLicensing();
                txman.commit();
            }
            finally {
                txman.end();
            }
        }
    }
    
    /**
     * Runs inside the caller's transaction. It creates the system property sheet at
     * "system/properties" and 18 reports: 9 under reports/system with display names and 9 under
     * reports/default named after their type. Each report gets a random UUID, its own copy of the
     * property map, a path, and the dirty flag before saveOrUpdate.
     */
    private void createSeedVersionedData() {
        Session session = VCUtil.getInstance().getSession();

        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                "system/properties", null, "system");

        // Defaults shared by the count and duration reports: a current-month range bucketed by
        // day. Each report copies the map with new HashMap, so changing one report's properties
        // leaves the others alone.
        Map<String, String> defaultReportProperties = new HashMap<>();
        defaultReportProperties.put("dateRange", "currentMonth");
        defaultReportProperties.put("time_unit", "TIME_UNIT_DAY");

        // Deployment reports also sort ascending by application.
        Map<String, String> deploymentReportProperties = new HashMap<>();
        deploymentReportProperties.put("dateRange", "currentMonth");
        deploymentReportProperties.put("orderField", "application");
        deploymentReportProperties.put("sortType", "asc");

        AbstractReport report = null;

        // The trailing arguments are identical for every report here. Only the type, name,
        // property map and path differ from one report to the next.
        report = new DeploymentCountReport(UUID.randomUUID(), 
                "Deployment Count",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Count");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportResource(UUID.randomUUID(), 
                "SecurityReportResource",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportResource");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentDurationSumReport(UUID.randomUUID(), 
                "Deployment Total Duration",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Total Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentDurationAverageReport(UUID.randomUUID(), 
                "Deployment Average Duration",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Average Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportEnvironment(UUID.randomUUID(), 
                "SecurityReportEnvironment",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportEnvironment");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentReport(UUID.randomUUID(), 
                "DeploymentReport",
                "",
                null, new Date(), false, true, 
                new HashMap(deploymentReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentReport(UUID.randomUUID(), 
                "Deployment Detail",
                "",
                null, new Date(), false, true, 
                new HashMap(deploymentReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Detail");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentDurationAverageReport(UUID.randomUUID(), 
                "DeploymentDurationAverageReport",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentDurationAverageReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentCountReport(UUID.randomUUID(), 
                "DeploymentCountReport",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentCountReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportComponent(UUID.randomUUID(), 
                "Component Security",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Component Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportResource(UUID.randomUUID(), 
                "Resource Security",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Resource Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new DeploymentDurationSumReport(UUID.randomUUID(), 
                "DeploymentDurationSumReport",
                "",
                null, new Date(), false, true, 
                new HashMap(defaultReportProperties),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentDurationSumReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportApplication(UUID.randomUUID(), 
                "SecurityReportApplication",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportApplication");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportComponent(UUID.randomUUID(), 
                "SecurityReportComponent",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportComponent");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportEnvironment(UUID.randomUUID(), 
                "Environment Security",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Environment Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportApplication(UUID.randomUUID(), 
                "Application Security",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Application Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportUser(UUID.randomUUID(), 
                "SecurityReportUser",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportUser");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
        report = new SecurityReportUser(UUID.randomUUID(), 
                "User Security",
                "",
                null, new Date(), false, true, 
                new HashMap(),
                new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/User Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report); 
        
    }
    


    /**
     * Generates a random UUID only when server.unique.id is missing, so an existing value is never
     * replaced.
     */
    private void initializeUniqueId() {
        if (getProps().getProperty("server.unique.id", null) == null) {
            getProps().setProperty("server.unique.id", UUID.randomUUID().toString());
        }
    }
    
    /**
     * Stops the license cleaner first, then reads the server's main and backup license types in
     * one transaction. Both default to NONE if nothing else is read. The unlicense calls run after
     * that transaction has ended.
     */
    private void stopLicensing() {
        LicenseServiceLookup.getLicenseCleaner().stop();
        
        UCDLicenseType serverLicenseType = UCDLicenseType.NONE;
        UCDLicenseType serverLicenseBackupType = UCDLicenseType.NONE;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            serverLicenseType = getSystemConfiguration().getServerLicenseType();
            serverLicenseBackupType = getSystemConfiguration().getServerLicenseBackupType();
            txman.commit();
        }
        finally {
            txman.end();
        }

        // Only the SERVER_AUTHORIZED and SERVER_PVU main types are unlicensed. Any other main
        // type, including NONE, is left alone.
        if (serverLicenseType == UCDLicenseType.SERVER_AUTHORIZED 
                || serverLicenseType == UCDLicenseType.SERVER_PVU) {
            
            LicenseServiceLookup.getLicenseUtil()
                .unlicenseServer(getSystemConfiguration().getServerUniqueId(),
                                 serverLicenseType);
        }

        // The backup type is checked separately and only SERVER_PATTERNS is released, so a server
        // can release both its main and its backup license.
        if (serverLicenseBackupType == UCDLicenseType.SERVER_PATTERNS) {
            LicenseServiceLookup.getLicenseUtil()
                .unlicenseServer(getSystemConfiguration().getServerUniqueId(),
                                 serverLicenseBackupType);
        }
    }
    
    /**
     * Defaults to the dummy provider and switches to the RCL provider only when vendor.name
     * exactly equals the lowercase literal tested. The comparison is case-sensitive. Invalid agent
     * request records are deleted in the same transaction that refreshes the licenses, and the
     * cleaner starts only after that commit.
     */
    private void startLicensing() {
        
        Class licensingServiceClass = DummyLicenseServiceProviderImpl.class;

        /* if the server is IBM based check for rcl libs */
        if("ibm".equals(getProps().getProperty("vendor.name"))) {
            licensingServiceClass = RCLLicenseServiceProviderImpl.class;
        }
        
        LicenseServiceLookup.chooseProvider(licensingServiceClass);
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            getAgentRequestRecordFactory().deleteInvalidAgentRequestRecords();
            LicenseServiceLookup.getLicenseUtil().refreshServerLicense();
            LicenseServiceLookup.getLicenseUtil().refreshAgentLicenses();
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        LicenseServiceLookup.getLicenseCleaner().start();
    }

    /**
     * For each of the six listed secured property names, a value that is present and not yet
     * encrypted is encrypted and written back to the secured properties and to the system
     * properties. Values already encrypted are skipped, so running this again on the next start
     * changes nothing. Missing names are ignored.
     */
    private void encryptPasswords() throws GeneralSecurityException, IOException {
        Properties props = getSecuredProps(); 
        Set<String> securedPropertyNames = new HashSet<>();
        
        securedPropertyNames.add("hibernate.connection.password");
        securedPropertyNames.add("server.keystore.password");
        securedPropertyNames.add("encryption.keystore.password");
        securedPropertyNames.add("server.key.password");
        securedPropertyNames.add("tomcat.keystore.password");  
        securedPropertyNames.add("experimental.comm2017.server.keystore2017.password");  
        
        for (String propertyName : securedPropertyNames) {
            String propertyValue = props.getProperty(propertyName);
            
            if ( propertyValue != null
                    && !CryptStringUtil.isEncrypted(propertyValue) ) {
                String encryptedValue = CryptStringUtil.encrypt(propertyValue); 
            
                setSecuredConfigProperty(propertyName, encryptedValue);
            }
        }
    }
   
    /**
     * Each step is wrapped in its own try/catch and logged, so a failing subsystem does not keep
     * the later ones from stopping. Licensing and background work stop first. The transport layers
     * stop next, and the event and workflow services after them. Transactions, Hibernate, Derby
     * and the logging class loader are released last, before the inherited shutdown.
     */
    @Override
    public void shutdown() {
    	
    	log.info("Stopping licensing...");
        try {
            stopLicensing();
        }
        catch (Exception e) {
            log.error("Error stopping license cleaner", e);
        }
    	
    	log.info("    done");
    	
        log.info("Stopping workflow trace upgrade...");
        try {
            stopWorkflowTraceUpgrader();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping workflow trace upgrade", e);
        }

    	log.info("Stopping Background Upgraders...");
        try {
            stopBackgroundUpgraders();
        }
        catch (Exception e) {
            log.error("Error stopping background upgraders", e);
        }
    	log.info("    done");
    	
        log.info("Stopping codestation...");
        try {
        	stopReplicatedCodestation();
        	log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping codestation", e);
        }
        
        log.info("Stopping resource role scheduler...");
        try {
            stopResourceRoleRunner();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping resource role scheduler", e);
        }

        log.info("Stopping stack execution scheduler...");
        try {
            stopStackExecutionRunner();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping resource role scheduler", e);
        }

        log.info("Stopping scheduler...");
        try {
            stopScheduler();
            log.info("    scheduler stopped");
        }
        catch (Exception e) {
            log.error("Stopping scheduler", e);
        }
    	
    	log.info("Stopping event service...");
        try {
        	DeployServerEventManager.getInstance().shutdownServices();
        	log.info("    event services stopped");
        }
        catch (Exception e) {
            log.error("Stopping event service", e);
        }
    	log.info("    done");
    	
        log.info("Stopping agent task processor...");
        try {
            AgentTaskBatcher.getInstance().stop();
            log.info("    done");
        }
        catch (Exception e) {
            log.error("Stopping agent task processor", e);
        }
    	
        // The container, the connector and the agent manager were created in one pass by
        // startNetworkSystem, so they are stopped together, and only when the agent manager was
        // assigned.
        if (agentManager != null) {
    	    log.info("Stopping agent manager...");
            try {
                container.stop();
                connector.stop();
                agentManager.stop();
                log.info("    agent manager stopped");
            }
            catch (Exception e) {
                log.error("Stopping agent manager", e);
            }
    	    log.info("    done");
        }

    	log.info("Stopping network connectors...");
        try {
            stopNetworkRelayConnectors();
        }
        catch (Exception e) {
            log.error("Stopping network connectors", e);
        }
    	log.info("    done");
        
        if (agentCommSystem != null) {
            log.info("Stopping AC2017 agent communication system...");
            try {
                agentCommSystem.stop();
            }
            catch (Exception e) {
                log.error("Stopping AC2017 agent communication system", e);
            }
            log.info("    done");
        }

        if (broker != null) {
        	log.info("Stopping embedded JMS broker...");
            try { 
                broker.stop();
            	log.info("    embedded JMS broker stopped");
            }
            catch (Exception e) {
                log.error("Stopping embedded JMS broker", e);
            }
        	log.info("    done");
        }

        if (eventScheduler != null) {
        	log.info("Stopping calendar event scheduler...");
            try {
                eventScheduler.shutdown();
                log.info("    calendar events stopped");
            }
            catch (Exception e) {
                log.error("Stopping calendar event", e);
            }
        	log.info("    done");
        }
        
        if (integrationService != null) {
            log.info("Stopping repository integration service...");
            try {
                integrationService.stop();
                log.info("    integration service stopped");
            }
            catch (Exception e) {
                log.error("Stopping repository integration service", e);
            }
            log.info("    done");
        }
        
        // stopEmail also switches NotificationService to disabled, so notifications stop being
        // queued once the spooler is down.
        if (spoolManager != null) {
            stopEmail();
        }
        
        // Waits for the workflow engine to finish before security, auditing and the HA lock
        // manager stop, since running workflows may still need them.
        if (workflowRuntime != null) {
            log.info("Stopping workflow engine...");
            try {
                workflowRuntime.stopAndWaitForShutdown();
            }
            catch (Exception e) {
                log.error("Stopping workflow engine", e);
            }
            log.info("    done");
        }
        
        log.info("Stopping security system...");
        try {
            stopDeleteExpiredAuthTokensService();
        } 
        catch (Exception e) {
            log.error("Stopping security system", e);
        }
        log.info("    done");
             
        
        log.info("Stopping auditing service...");
        try {
            stopAuditFactory();
        } 
        catch (Exception e) {
            log.error("Stopping auditing service", e);
        }
        log.info("    done");
        
        log.info("Stopping HA lock manager...");
        try {
            stopHALockManager();
        } 
        catch (Exception e) {
            log.error("Stopping HA lock manager", e);
        }
        log.info("    done");
        
        log.info("Cleaning up Hibernate transactions...");
        try {
            // Copies the open transactions into a local set before rolling any back, so rollbacks
            // that change the interceptor's own collection do not disturb this loop.
            Set<Transaction> openTransactions = new HashSet<>();
            
            if (transactionLifecycleInterceptor != null) {
                
				openTransactions.addAll(transactionLifecycleInterceptor.getOpenTransactions());

				if (!openTransactions.isEmpty()) {
					log.info("    " + openTransactions.size() + " left on application shutdown (rolling them back)");
					Set<Transaction> cannotCloseTransactions = new HashSet<>();
					for (Transaction transaction : openTransactions) {
						// Rolls back only when the transaction is active and the current session
						// is still open. A SessionException from rollback is ignored, and the
						// isActive check that follows decides whether this transaction is counted
						// as left open.
						if (transaction.isActive() && UDTxManagerLookup.get().getSession().isOpen()) {
							try {
								transaction.rollback();
							}
							catch (SessionException ignore) {
							}
						}
						if (transaction.isActive()) {
							log.warn("    cannot roll the transaction back");
							cannotCloseTransactions.add(transaction);
						}
					}
					if (!cannotCloseTransactions.isEmpty()) {
						log.warn("    " + cannotCloseTransactions.size() + " still left (rolling them back failed)");
					}
					else {
						log.info("    all transactions rolled succesfully back");
					}
				}
				else {
					log.info("    no active transaction found on application shutdown");
				}

				log.info("    done");
            }
        } 
        catch (Exception e) {
            log.error("Closing Hibernate transactions", e);
        }
        
      log.info("Stopping hibernate...");
        try {                    
            // Closes the transaction manager before shutting down the ehcache CacheManager
            // singleton.
            UDTxManagerLookup.get().close();
            CacheManager.getInstance().shutdown();
        	log.info("    done");
        }
        catch (Exception e) {
            log.error("Stopping Hibernate session factory", e);
        }
		// Derby runs embedded only when database.type is derby. Errors from its shutdown are
		// ignored, since the process is stopping anyway.
		if (usingDerby()) {
			try {
				derbyHelper.shutdown();
			}

			catch (Exception ignore) {
			}
		}

        // The class loader logger is silenced before commons-logging releases its loggers for the
        // context class loader.
        Logger.getLogger("org.apache.catalina.loader.WebappClassLoader").setLevel(Level.OFF);
        log.info("Releasing class loader from commons-logging...");
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        LogFactory.release(contextClassLoader);
        log.info("    done");

        super.shutdown();
        log.info("*****************************************");
        log.info("Stopped TorroTix Deploy");
        log.info("*****************************************");
    }
    
    public void stopAuditFactory() {
        getAuditFactory().stop();
    }
    
    @Override
    protected void initLogging() {
    	super.initLogging();
        
        // Agent logs are stored under the logs folder of the HA directory. The service is
        // registered so that initializeEncryptionKey can later find it and attach an upload token
        // engine.
        File logBaseDirectory = new File(
            ServerLayoutService.getInstance().getHaDir(),
            "logs");
        
        AgentLogFileService sgentLogFileService = 
            new FileSystemAgentLogFileService(logBaseDirectory);
        ServiceRegistry.getInstance().
            registerService(AgentLogFileService.class, sgentLogFileService);
    }
    
    @Override
    public void storeProps() {
    	super.storeProps();
    }
    
    /**
     * Starts the Resource Role Runner
     */
    private void startResourceRoleRunner() {
        ResourceSyncService.getInstance().start();
    }
    
    /**
     * Stops the Resource Role Runner
     */
    private void stopResourceRoleRunner() {
        ResourceSyncService.getInstance().stop();
    }

    /**
     * Starts the Stack Execution Runner
     */
    private void startStackExecutionRunner() {
        StackExecutionService.getInstance().startService();
    }
    
    /**
     * Stops the Stack Execution Runner
     */
    private void stopStackExecutionRunner() {
        StackExecutionService.getInstance().stopService();
    }
    
    /**
     * Compares database.type ignoring case. A missing property gives false.
     */
    private boolean usingDerby() {
        return "derby".equalsIgnoreCase(getProps().getProperty("database.type"));
    }
    private boolean usingDB2() {
        // Both db2 and db2zos select the custom DB2 dialect.
        return "db2".equalsIgnoreCase(getProps().getProperty("database.type")) 
        || "db2zos".equalsIgnoreCase(getProps().getProperty("database.type"));
    }
    private boolean usingSQLServer() {
        return "sqlserver".equalsIgnoreCase(getProps().getProperty("database.type"));
    }

    
    private void setCustomDB2Dialect(SortedProperties props) {
        // Writes the dialect into props before startPersistence copies props into the Hibernate
        // configuration, so it replaces any configured dialect.
        props.setProperty("hibernate.dialect", 
                "com.torrotix.ds.persistence.database.DB2UDDialect");
    }
    private void setCustomSQLServerDialect(SortedProperties props) {
        props.setProperty("hibernate.dialect", 
                "com.torrotix.ds.persistence.database.SQLServerUDDialect");
    }
    
    /**
     * Creates the Hibernate session factory and registers a transaction
     * manager for it with UDTxManagerLookup.
     */
    private void startPersistence()
        throws Exception {
        // The id generator is installed before the session factory is built.
        IDGenerator.setInstance(new IDGeneratorSeqRand());
        
        SortedProperties props = getProps();
        // Multi-server nodes do not use the Hibernate second-level cache. The flag goes into both
        // props and the system properties.
        if (ha) {
            setConfigProperty("hibernate.cache.use_second_level_cache", "false");
        }

        // Derby must be running before the session factory connects. A startup failure is logged
        // and rethrown as a RuntimeException, which aborts start.
        if (usingDerby()) {
            // start the Derby instance
            derbyHelper = new DerbyHelper(props);
            try {
                derbyHelper.startup();
            }
            catch (Exception e) {
                log.error(e);
                throw new RuntimeException("Initial Derby startup", e);
            }
        }

        if (usingDB2()) {
            setCustomDB2Dialect(props);
        }
        
        if (usingSQLServer()) {
        	setCustomSQLServerDialect(props);
        }
        
        setTransactionIsolationLevel();
        
        SortedProperties securedProps = getSecuredProps();

        final SortedProperties hibernateProps = new SortedProperties();
        // Secured properties are copied second, so on a duplicate key their value wins in the
        // Hibernate configuration.
        hibernateProps.putAll(props);
        hibernateProps.putAll(securedProps);
        
        hibernateUtil2 = PersistenceConfig.configureFromProperties(hibernateProps);
        
        // One transaction manager is shared by the lookup and by the session lookups given to the
        // web, property and security layers.
        UDTxManager txman = new UDTxManager(hibernateUtil2.getSessionFactory());
        UDTxManagerLookup.init(txman);
        WebConfiguration.getInstance().setSessionLookup(new UDSessionLookup(txman));
        PropertyConfiguration.getInstance().setSessionLookup(new UDSessionLookup(txman));
        PropertyConfiguration.configureStandardFactories();
        HibernateSecurityConfig.getInstance().setSessionLookup(new UDSessionLookup(txman));
        HibernateSecurityConfig.getInstance().setTxManager(txman);
        
        // shutdown reads this interceptor's open transactions to roll them back.
        transactionLifecycleInterceptor = new TransactionLifecycleInterceptor();
    }

    private void startVFS() throws Exception {
        log.info("Starting Versioned File Storage...");
        StagingDirectoryFactory stagingFactory = new NonCopyingStagingDirectoryFactory();

        VFSHelper helper = VFSHelper.getInstance();
        // Registers the VFS repository under the name "repository". The store and factory fetched
        // next use that same name.
        helper.registerVFSRepository(ServerConstants.VFS_REPOSITORY_FILE, "repository", stagingFactory, false);
        
        FileStore fileStore = helper.getFileStore("repository");
        RepositoryFactory repositoryFactory = helper.getRepositoryFactory("repository");

        // Attaches a FileDeletionReferenceListener over the same file store to the repository
        // factory's reference events.
        repositoryFactory.addReferenceListener(new FileDeletionReferenceListener(fileStore));
        
        ServiceRegistry.getInstance().registerService(VersionArtifactService.class, new LocalVersionArtifactService());
        log.info("  done");
    }
    
    private void startProperties() {
        // Registers the four property-sheet read and write interceptors, then the lookup and
        // factories that the rest of the server, including seed data creation, uses to reach
        // property sheets.
        com.torrotix.air.property.interceptors.InterceptorRegistry registry = 
            InterceptorRegistryLookup.getInterceptorRegistry();
        registry.registerPropSheetReadInterceptor(new PropSheetReadInterceptor());
        registry.registerPropSheetWriteInterceptor(new PropSheetWriteInterceptor());
        registry.registerPropSheetDefReadInterceptor(new PropSheetDefReadInterceptor());
        registry.registerPropSheetDefWriteInterceptor(new PropSheetDefWriteInterceptor());
        PropertyConfiguration.getInstance().setPropSheetLookup(new UDPropSheetLookup());
        PropSheetFactoryRegistry.getInstance().setFactory(new UDPropSheetFactoryImpl());
        PropSheetDefFactoryRegistry.getInstance().setFactory(new UDPropSheetDefFactoryImpl());
    }
    

    /**
     * Schedules the next artifact cleanup in a forced transaction. A RuntimeException is logged
     * and the commit is skipped, and forceEnd always runs.
     */
    private void scheduleCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        try {
            ArtifactCleanupScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling Cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
  
    /**
     * Same pattern for audit log cleanup: a scheduling failure is logged and startup continues.
     */
    private void scheduleAuditLogsCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        try {
            CleanupAuditLogsScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling REST call log cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * Same pattern for source config execution record cleanup. Any RuntimeException reaches the
     * outer handler, is logged, and the commit is skipped.
     */
    private void scheduleSourceConfigExecutionRecordCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            try { 
                SourceConfigExecutionRecordCleanupScheduledEvent.scheduleNextEvent();
            }
            catch ( RuntimeException e) {
                throw e;
            }
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling Version Import Record Cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Schedules the watermark collection event that WaterMarkEventListener handles, using the same
     * forced transaction and log-only failure handling.
     */
    private void scheduleWaterMarkCollectionEvent() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            WaterMarkCollectionScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling Watermark collection", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    private void scheduleHistoryCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        try {
            // Creates the two HA locks for history and workflow trace cleanup in the same
            // transaction that schedules history cleanup, so they are committed together.
            UDHALockManagerLookup.get().createLock(HISTORY_CLEANUP_LOCK);
            UDHALockManagerLookup.get().createLock(WORKFLOW_TRACE_CLEANUP_LOCK);
            HistoryCleanupScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling History Cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * Deletes everything inside the directory but keeps the directory itself. An IOException is
     * logged with its message only.
     */
    void cleanupDirectory(File directory) {
        log.info("Cleaning up temp directory");
        
        try {
            FileUtils.cleanDirectory(directory);
        }
        catch (IOException e) {
            log.error("Error cleaning up temp directory: " + e.getMessage());
        }
    }
    /**
     * Registers 15 versioned-configuration helpers, then lets PropertyConfiguration add its own.
     * It builds the Repository from the transaction manager, the helper registry and the HA lock
     * manager, so both lookups must already be initialized. The security, dirty-check and template
     * interceptors are registered before repository.start.
     */
    private void startVC() throws InterruptedException {
        log.info("Starting Versioned Configuration...");
        
        VCHelperRegistry registry = new VCHelperRegistry();
        registry.registerHelper(new ActivityGraphVCHelper());
        registry.registerHelper(new ApplicationProcessVCHelper());
        registry.registerHelper(new PatternApplicationProcessVCHelper());
        registry.registerHelper(new ApprovalProcessVCHelper());
        registry.registerHelper(new PromotedComponentProcessVCHelper());
        registry.registerHelper(new DraftComponentProcessVCHelper());
        registry.registerHelper(new ComponentTemplateVCHelper());
        registry.registerHelper(new ApplicationTemplateVCHelper());
        registry.registerHelper(new EnvironmentTemplateVCHelper());
        registry.registerHelper(new ConfigTemplateVCHelper());
        registry.registerHelper(new ReportVCHelper());
        registry.registerHelper(new PostProcessingScriptVCHelper());
        registry.registerHelper(new SecuredPersistentProcessVCHelper());
        registry.registerHelper(new SshAgentInstallPropertiesVCHelper());
        registry.registerHelper(new WinRSAgentInstallPropertiesVCHelper());
        PropertyConfiguration.configureVCHelperRegistry(registry);
        
        repository = new Repository(UDTxManagerLookup.get(),
                                               registry,
                                               new UDVCConfiguration(), 
                                               UDHALockManagerLookup.get());
        VCUtil.getInstance().setRepository(repository);
        PropertyConfiguration.getInstance().setRepository(repository);
        
        InterceptorRegistry.getInstance().registerReadInterceptor(new SecurityReadInterceptor());
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new SecurityDirtyInterceptor());
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new ParentChildDirtyInterceptor());
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new ComponentVersionIntegrityInterceptor());
        InterceptorRegistry.getInstance().registerWriteInterceptor(new TemplateWriteInterceptor());
        
        repository.start();
        log.info("  done");
    }
    
    private void startScheduler() {
        // scheduler.threads defaults to "1". A non-numeric value throws NumberFormatException and
        // aborts startup.
        int schedulerThreads = 
            Integer.parseInt(getProps().getProperty("scheduler.threads", "1"));
        SchedulerService scheduler = new SchedulerService(schedulerThreads);
        ServiceRegistry.getInstance().registerService(SchedulerService.class, scheduler);
    }
    
    private void stopScheduler() {
        SchedulerService scheduler =
            (SchedulerService) ServiceRegistry.getInstance().getInstance(SchedulerService.class);
        // Null-safe, so shutdown can call it even when the scheduler was never registered.
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
    
    private void stopHALockManager() throws Exception {
    	// Null-safe for the same reason: startup may have failed before the lock manager was
    	// created.
    	HALockManager lm = UDHALockManagerLookup.get();
    	if (lm != null) {
    		lm.stop();
    	}
    }
    
    private void startWorkflowTraceUpgrader() {
        Properties properties = getProps();
        
        // Batch size defaults to 500 and the sleep between batches to 5000. Both must parse as
        // integers or startup fails.
        String maxBatchSizeStr = properties.getProperty("workflow.trace.upgrader.batch.size", "500");
        int maxBatchSize = Integer.parseInt(maxBatchSizeStr);
        
        String batchSleepTimeStr = properties.getProperty("workflow.trace.upgrader.batch.sleeptime", "5000");
        int batchSleepTime = Integer.parseInt(batchSleepTimeStr);
        
        workflowTracerUpgrader = new WorkflowTraceUpgrader(
                new UDWorkflowTraceUpgraderHALocking(),
                UDTxManagerLookup.get(),
                maxBatchSize,
                batchSleepTime);
        workflowTracerUpgrader.start();
    }
    
    private void stopWorkflowTraceUpgrader() {
        if (workflowTracerUpgrader != null) {
            workflowTracerUpgrader.stop();
            
            try {
                // Waits for the upgrader with a limit of 10000 passed to awaitShutdown. If
                // interrupted, it restores the interrupt flag so shutdown can see it.
                workflowTracerUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private void stopReplicatedCodestation() {
        // The field is cleared before stop is called, so a second call finds null and does
        // nothing.
        CodestationService cs = codestationService;
        codestationService = null;
        if (cs != null) {
            cs.stop();
        }
    }
    
    private void startRepoIntegration() throws Exception {
        // The auto-integration period comes from SystemConfiguration, so that must already be
        // initialized.
        integrationService = new RepoIntegrationService(getSystemConfiguration()
            .getRepoAutoIntegrationPeriod());
        integrationService.start();
    }
    
    /**
     * Starts the graph engine.
     * 
     * @throws Exception processing problem
     */
    private void startWorkflowEngine()
            throws Exception {

        GraphActivityPropertyResolverLookup
            .init(new GraphActivityPropertyResolverImpl());
        
        // The workflow store gets its own TxManager over the same session factory, not the shared
        // UDTxManager.
        TxManager txman = new TxManager(hibernateUtil2.getSessionFactory());
        WorkflowRuntimeStoreHibernate workflowStore =
                new WorkflowRuntimeStoreHibernate(txman);
        VersionedActivityGraphRepo graphStore =
                new VersionedActivityGraphRepo();
        int minThreadCount =
                Integer.getInteger(WORKFLOW_THREAD_POOL_SIZE, 10);
        // The pool size is the larger of the system property floor, default 10, and twice the
        // available processors. With 8 processors that is max(10, 16) = 16; with 4 it is max(10,
        // 8) = 10.
        int threadCount = Math.max(minThreadCount,
                2 * Runtime.getRuntime().availableProcessors());
        workflowRuntime =
                            new WorkflowRuntime(
                                    workflowStore, graphStore, threadCount);
        ServiceRegistry.getInstance().registerService(
                WorkflowRuntime.class, workflowRuntime);
        
        // Maps each of the four activity class names to the analyzer class used to read its trace.
        TraceAnalyzerRegistry registry = TraceAnalyzerRegistry.getInstance();
        registry.registerTraceAnalyzer(RunComponentProcessActivity.class.getName(), RunComponentProcessTraceAnalyzer.class);
        registry.registerTraceAnalyzer(PluginCommandActivity.class.getName(), PluginCommandTraceAnalyzer.class);
        registry.registerTraceAnalyzer(ComponentEnvironmentIteratorActivity.class.getName(), ComponentEnvironmentIteratorTraceAnalyzer.class);
        registry.registerTraceAnalyzer(RunProcessActivity.class.getName(), RunProcessTraceAnalyzer.class);

        // Lock requests left waiting are serviced only after the workflow runtime is registered.
        LockManager.getInstance().servicePendingLockRequests();            
        log.info("Workflow Engine Started");
    }
    
    private void startHALockManager() throws Exception {
        log.info("Starting HA Lock Manager...");
        // A fresh random owner id on each start means the lock manager never reuses the identity
        // of an earlier process.
        UUID owner = UUID.randomUUID();
        TxManager txman = UDTxManagerLookup.get();
        
        HALockManagerImpl impl = new HALockManagerImpl(owner, txman);
        impl.start();
        
        UDHALockManagerLookup.init(impl);
    }
    
    private void startPlugins() throws Exception {
        // Automation plugins are staged as zip files in a "stage" folder beside the plugin
        // directory.
        File pluginStageDir = new File(
                Plugin.getPluginDir().getParentFile(), "stage");
        if (pluginStageDir.exists()) {
            FileExtensionFilter zipFileFilter = new FileExtensionFilter("zip");
            File[] plugins = pluginStageDir.listFiles(zipFileFilter);
            
            if (plugins.length > 0) {
                // The count picks the plural, for example "Loading 1 staged plugin..." or "Loading
                // 3 staged plugins...".
                log.info("Loading " + plugins.length + " staged plugin"
                        + (plugins.length == 1 ? "" : "s") + "...");
            }
            TxManager txman = UDTxManagerLookup.get();
            for (File stagePluginFile : plugins) {

                // Each plugin loads in its own forced transaction. A failure rolls back only that
                // plugin and the loop continues.
                txman.forceBegin();
                try {
                    log.info("Loading " + stagePluginFile.getName() + "...");
                    AutomationPluginLoader loader = 
                            new AutomationPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (Exception e) {
                    // each plugin is loaded in its own transaction, so a
                    // failure only affects this plugin
                    log.error("Error loading plugin " +
                            stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                   txman.forceEnd(); 
                }
            }
            
            // import configuration files from plugins
            // plugins are already loaded at this point
            plugins = pluginStageDir.listFiles(zipFileFilter);
            // The second pass relists the stage folder and imports configuration files only after
            // every staged plugin has had its load attempt, so configuration can refer to any
            // loaded plugin.
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                try {
                    AutomationPluginLoader loader = 
                            new AutomationPluginLoader(stagePluginFile);
                    loader.importConfigurationFiles();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error importing configuration from plugin " +
                            stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                   txman.forceEnd(); 
                }
            }
        }
        
        // start loading source plugins
        File sourcePluginStageDir = 
            new File(SourceConfigPlugin.getSourceConfigStageDir().getAbsolutePath());
        // Source config plugins are loaded after automation plugins, one transaction each, with
        // the same log-and-continue rule. There is no configuration import pass for them.
        if (sourcePluginStageDir.exists()) {
            FileExtensionFilter zipFileFilter = new FileExtensionFilter("zip");
            File[] plugins = sourcePluginStageDir.listFiles(zipFileFilter);

            if (plugins.length > 0) {
                log.info("Loading " + plugins.length + " staged source plugin"
                    + (plugins.length == 1 ? "" : "s") + "...");
            }

            TxManager txman = UDTxManagerLookup.get();
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                try {
                    log.info("Loading " + stagePluginFile.getName() + "...");
                    SourceConfigPluginLoader loader =
                            new SourceConfigPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error loading plugin " +
                            stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
    }

    private void startInventory() {
        // Registers the deploy inventory factory from FactoryLookup under the InventoryFactory
        // key.
        ServiceRegistry.getInstance().registerService(InventoryFactory.class, getDeployInventoryFactory());
    }

    /**
     * Only the test entry points call this. One synchronous service carries the calendar, cleanup,
     * report, watermark and property-definition listeners and becomes the property event sender.
     * It then starts a calendar scheduler.
     */
    private void startSynchronousEventService() {
        EventService syncEventService = new SynchronousEventService();
        
        DeployServerEventManager.getInstance().registerService(syncEventService);
       
        syncEventService.registerEventListener(new DeployCalendarEventListener());
        syncEventService.registerEventListener(new ArtifactCleanupEventListener());
        syncEventService.registerEventListener(new CleanupAuditLogsEventListener());
        syncEventService.registerEventListener(new SourceConfigExecutionRecordCleanupEventListener());
        syncEventService.registerEventListener(new HistoryCleanupEventListener());
        syncEventService.registerEventListener(new ReportEventListener());
        syncEventService.registerEventListener(new PropDefDefaultValueListener());
        syncEventService.registerEventListener(new PropDefDeletedListener());
        syncEventService.registerEventListener(new PropDefCreatedListener());
        syncEventService.registerEventListener(new WaterMarkEventListener());
        
        
        PropertyConfiguration.getInstance().setEventSender((EventSender) syncEventService);
        
        eventScheduler = 
            new CalendarEntryNotificationService(new EventSendingNotifierFactory());
        
        eventScheduler.start();
    }
	/**
	 * The async service gets the calendar, cleanup, report and watermark listeners but not the
	 * property-definition ones, which stay on the service from startPropertyEventService. It then
	 * starts its own calendar scheduler and stores it in eventScheduler.
	 */
	private void startEventService() throws Exception {
        log.info("Configuring Event Service...");
        
        asyncEventService = new AsynchronousEventService();
        
        DeployServerEventManager.getInstance().registerService(asyncEventService);

        asyncEventService.registerEventListener(new DeployCalendarEventListener());
        asyncEventService.registerEventListener(new ArtifactCleanupEventListener());
        asyncEventService.registerEventListener(new CleanupAuditLogsEventListener());
        asyncEventService.registerEventListener(new SourceConfigExecutionRecordCleanupEventListener());
        asyncEventService.registerEventListener(new HistoryCleanupEventListener());
        asyncEventService.registerEventListener(new ReportEventListener());
        asyncEventService.registerEventListener(new WaterMarkEventListener());
                
        log.info("  done");
        
        log.info("Starting calendar event scheduler...");
        
        eventScheduler = 
            new CalendarEntryNotificationService(new EventSendingNotifierFactory());
        
        eventScheduler.start();
        log.info("  done");
    }
    
    public void stopEventService() {
        eventScheduler.shutdown();
    }
    
    public void stopAsyncEventService() {
        asyncEventService.shutdown();
    }
    
    /**
     * Creates a separate synchronous service that carries only the three property-definition
     * listeners and installs it as the property event sender.
     */
    public void startPropertyEventService() {
        EventService syncEventService = new SynchronousEventService();
        DeployServerEventManager.getInstance().registerService(syncEventService);
        
        syncEventService.registerEventListener(new PropDefDefaultValueListener());
        syncEventService.registerEventListener(new PropDefDeletedListener());
        syncEventService.registerEventListener(new PropDefCreatedListener());
        
        PropertyConfiguration.getInstance().setEventSender((EventSender) syncEventService);
    }
    
    /**
     * Null-safe variant of stopAsyncEventService.
     */
    public void shutdownAsyncEventService() {
        if (asyncEventService != null) {
            asyncEventService.shutdown();
        }
    }
    
    /**
     * A NotificationException from loading the templates is logged and not rethrown, so the email
     * spooler still starts.
     */
    private void startNotificationService()
        throws JDOMException, IOException, NotificationException {
        log.info("Configuring Notifications...");
        String notificationTemplateDir =
            getSystemConfiguration().getNotificationStorageDir();

        try {
            getNotificationConfig().configure(notificationTemplateDir);
        }
        catch (NotificationException e) {
            log.error("Failed to start notification service", e);
        }
        log.info("  done");
        
        startEmail();
    }

    /**
     * Stops the spooler first. With no email service configured it reruns the whole notification
     * setup. Otherwise it resets the mail session and restarts only the spooler.
     */
    public void restartEmailService() 
        throws JDOMException, IOException, NotificationException {
        stopEmail();
        if (getNotificationConfig().getEmailService() == null) {
            startNotificationService();
        }
        else {
            getNotificationConfig().getEmailService().resetSession();
            startEmail();
        }
    }
    
    protected SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }

    protected NotificationConfig getNotificationConfig() {
        return NotificationConfig.getInstance();
    }

    private void startEmail()
        throws NotificationException {
        log.info("Configuring email spooler...");
        
        // Spooled and failed email folders are created under the mail storage directory from
        // SystemConfiguration.
        File storageDir = new File(getSystemConfiguration().getDeployMailStorage());
            
        EmailService emailService = getNotificationConfig().getEmailService();
        File spooledEmailDir = new File(storageDir, "spooled-email");
        File spooledEmailFailedDir = new File(storageDir, "spooled-email-failed");
        EmailLock emailLock = new UDEmailLocking();
        
        // The spooler, NotificationService and its seven listeners are set up only when an email
        // service exists. Otherwise a warning is logged and spoolManager keeps its previous value.
        if (emailService != null) {
            spoolManager = new EmailSpoolManager(
                emailService,
                spooledEmailDir,
                spooledEmailFailedDir, 5,
                emailLock);
            log.debug("    spooled email storage located in " + spooledEmailDir);
            log.debug("    spooled email failed storage located in " + spooledEmailFailedDir);
            
            spoolManager.startCollector();

            // NotificationService listens on the async event service and hands messages to the
            // spooler.
            NotificationService notificationService =
                NotificationService.initialize(asyncEventService, spoolManager);
            
            notificationService.registerEventListener(
                new ApplicationProcessNotificationEventListener());
            notificationService.registerEventListener(
                new ApplicationProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                new ApprovalCompletedEventListener());
            notificationService.registerEventListener(
                new ChildWorkflowNotificationEventListener());
            notificationService.registerEventListener(
                new TaskCreatedEventListener());
            notificationService.registerEventListener(
                new GenericProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                new GenericProcessNotificationEventListener());
        }
        else {
            log.warn("Mail server not configured, spooled emailing not started");
        }
        
        log.info("  done");
    }
    
    /**
     * Stops the spooler collector if one exists. NotificationService is always switched to
     * disabled, even when no spooler was running.
     */
    private void stopEmail() {
        if (spoolManager != null) {
        	log.info("Stopping email spooler...");
            try {
                spoolManager.shutdownCollector();
            	log.info("    email spooler stopped");
            }
            catch (Exception e) {
                log.error("Stopping email spooler", e);
            }
        	log.info("    done");
        }
        
        NotificationService.initializeDisabled();
    }
    
    private void startNetworkSystem() throws Exception {
        log.info(String.format("Configuring Agent Network System for %s setup...", 
            (ha ? "multi-server" : "single-server")));
        // The agent task batcher starts before any agent traffic can arrive.
        AgentTaskBatcher.getInstance().start();
        
        Properties props = getProps();
        Properties securedProps = getSecuredProps();
        TxManager txman = UDTxManagerLookup.get();
        
        // Only a single server marks every agent offline at start, in its own forced transaction.
        // A failure is rethrown and aborts startup.
        if (!ha) {
            // mark all agents offline; they re-register at startup
            txman.forceBegin();
            try {
                getAgentFactory().markAllAgentsOffline();
                txman.commit();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                txman.forceEnd();
            }
        }
        
        // A missing or blank endpoint id is replaced by a fixed default and written into props,
        // which storeProps later saves.
        String endpointId = props.getProperty("server.endpointId");
        if (endpointId == null || endpointId.trim().equals("")) {
            endpointId = "00000000000000000000";
            props.setProperty("server.endpointId", endpointId);
        }
        
        // The broker id is created and saved once if it is blank. serverId is "server-" followed
        // by it, so an id of "abc" gives "server-abc".
        String brokerId = getOrInitBrokerId();
        serverId = new ServerId("server-" + brokerId);

        String keystorePath = props.getProperty("server.keystore");
        String keystorePasswordCrypt = securedProps.getProperty("server.keystore.password");
        String keyPasswordCrypt = securedProps.getProperty("server.key.password");
        boolean isMutualAuth = Boolean.valueOf(props.getProperty("server.jms.mutualAuth"));
        
        // The socket factory receives the keystore passwords as stored in the secured properties,
        // which encryptPasswords has already encrypted, along with the mutual-auth flag.
        SocketFactoryStrategy socketFactoryStrategy = new SocketFactoryStrategySecure(
            keystorePath,
            keystorePasswordCrypt,
            keyPasswordCrypt,
            isMutualAuth,
            false);
        // The embedded broker's configuration defaults to "xbean:activemq.xml".
        String brokerConfigUrl = props.getProperty("server.brokerConfigUrl", "xbean:activemq.xml");
        BrokerStrategyEmbedded brokerStrategy = new BrokerStrategyEmbedded(socketFactoryStrategy, brokerConfigUrl);
        
        String brokerUsername = props.getProperty("server.broker.username");
        String brokerPassword = props.getProperty("server.broker.password");
        
        String brokerUrl = getBrokerUrl();
        this.connector = new ConnectionStrategyJmsActiveMQ(
            socketFactoryStrategy,
            brokerStrategy,
            brokerUrl,
            serverId.toString(),
            brokerUsername,
            brokerPassword);
        // The connector must be started before the event service, the topology tracker and the
        // container use it.
        connector.start();
     
        EventService jmsEventService = new ConnectionStrategyJMSTopicEventService(
            connector, 
            serverId.toString(), 
            jmsEventDestinationName);
        jmsEventService.start();
        DeployServerEventManager.getInstance().registerJMSService(jmsEventService);
        
        // Exposes the embedded broker's BrokerService through the ServiceRegistry.
        ServiceRegistry.getInstance().registerService(BrokerService.class, brokerStrategy.getBrokerService());
        
        AgentTopologyTrackerForServer tracker = new AgentTopologyTrackerForServer(txman, serverId);
        AgentDetectionStrategy detector = new AgentTopologyTrackerAgentDetectionStrategy(tracker);
        // Old topology records are removed and the detector is attached before the tracker starts
        // listening on the JMS connection. The cast holds because connector was just built as that
        // type.
        tracker.removeRecords();
        tracker.addListener(detector);
        tracker.registerWithJMS(
            ((ConnectionStrategyJmsActiveMQ) connector).getConnection());
        
        // The agent manager relies on topology events for agent detection.
        agentManager = new UDAgentManager(detector);
        agentManager.start();
        ServiceRegistry.getInstance().registerService(agentManager);
     
        startSaContainer(endpointId);
        
        startNetworkRelayConnectors();
        
        if (Features.isComm2017Enabled()) {
            // The comm2017 port comes from a system property, while the host and certificate path
            // come from props. All passwords are decrypted here, and the same certificate password
            // is passed twice.
            int port = Integer.getInteger("experimental.comm2017.server.agentcomm.port");
            String host = props.getProperty("experimental.comm2017.server.agentcomm.host");
            File certFile = new File(props.getProperty("experimental.comm2017.server.keystore2017"));
            String certFilePassword = securedProps.getProperty("experimental.comm2017.server.keystore2017.password");

            this.agentCommSystem = new AgentCommunicationSystemFactory().create(
                    port, 
                    host, 
                    this.serverId, 
                    certFile, 
                    CryptStringUtil.decrypt(certFilePassword), 
                    CryptStringUtil.decrypt(certFilePassword), 
                    new File(keystorePath).getAbsoluteFile(), 
                    CryptStringUtil.decrypt(keystorePasswordCrypt), 
                    CryptStringUtil.decrypt(keyPasswordCrypt), 
                    new KnownServerSet()
                    );
            this.agentCommSystem.start();
            this.agentCommSystem.connectToKnownServerServers();
        }
        
        log.info(" done");
    }

    private void startSaContainer(String endpointId) throws Exception {
        // A secret key store backed by a persister and SecureRandom is published through its
        // lookup, and the JMS bridge config built on it is published too.
        SecretKeyPersister persister = new UDSecretKeyPersister();
        UDSecretKeyStore keyStore = new UDSecretKeyStore(persister, new SecureRandom());
        UDSecretKeyStoreLookup.init(keyStore);
        JmsBridgeUtilConfig config = 
            new UDJmsBridgeUtilConfig(keyStore, keyStore, new EndpointIdSelectorServer());
        UDJmsBridgeUtilConfigLookup.init((UDJmsBridgeUtilConfig)config);
        // When forced, every agent message uses end-to-end encryption, and the logs warn that
        // agents unable to do so stay in "Connecting".
        if (isAgentCommunicationAlwaysEncrypted()) {
            config.setAlwaysEncrypt(true);
              log.info("All agent communication forced to use end-to-end encryption:");
             log.info("Any agents incapable of end-to-end encryption or not configured");
             log.info("with the server URL will not be able to move past \"Connecting\"");
             log.info("to the \"Online\" state.");
        }
        
        JmsServerQueueSaTransport transport = new JmsServerQueueSaTransport(
            connector,
            receiveQueueName,
            sendTopicName,
            endpointId,
            config);        
        
        JmsLegacyServerTopicListener topicListener = new JmsLegacyServerTopicListener(
            connector,
            receiveTopicName_LEGACY,
            endpointId);
        
        File dialogueStoreDir = new File(ServerLayoutService.getInstance().getHaDir(), "var/sa/dialogue");
        boolean retryOnStart = true;
        SaDialogueStore dialogueStore;
        
        // Multi-server nodes use the file dialogue store directly. A single server wraps it in a
        // cache.
        if (ha) {
            dialogueStore = new FileSaDialogueStore(dialogueStoreDir);
        }
        else {
            dialogueStore = new CachingSaDialogueStore(new FileSaDialogueStore(dialogueStoreDir));
        }
        ServiceRegistry.getInstance().registerService(SaDialogueStore.class, dialogueStore);
        
        // Inbound and outbound message stores live in memory only.
        SaMessageStore inboundStore = new MemorySaMessageStore();
        SaMessageStore outboundStore = new MemorySaMessageStore();
        
        DefaultSaMessageSender messageSender = new DefaultSaMessageSender(outboundStore, transport, retryOnStart);
        
        SaAppRegistry appRegistry = new DefaultSaAppRegistry(dialogueStore, messageSender);
        DefaultSaMessageReceiver messageReceiver = new DefaultSaMessageReceiver(
            appRegistry,
            dialogueStore,
            messageSender,
            inboundStore,
            retryOnStart);
        
        UDHAExecReqResender resender = new UDHAExecReqResender();
        // The container also starts the legacy topic listener and the exec request resender as
        // startables.
        this.container = new SaContainer(
            appRegistry,
            dialogueStore,
            messageReceiver,
            messageSender,
            transport, 
            new SaStartable[] {topicListener, resender});
        
        // Both client apps are added to the registry before container.start, so they can receive
        // messages from the moment traffic flows.
        AgentControlClient agentControlClient = new AgentControlClient(new GetAgentMetadataListener());
        container.getAppRegistry().addApp(agentControlClient);
        ServiceRegistry.getInstance().registerService(AgentControlClient.class, agentControlClient);

        PluginRuntimeClient pluginRuntimeClient = new PluginRuntimeClient(resender);
        container.getAppRegistry().addApp(pluginRuntimeClient);
        ServiceRegistry.getInstance().registerService(PluginRuntimeClient.class, pluginRuntimeClient);
        
        // The legacy listener needs the receiver before the container starts it.
        topicListener.setSaMessageReceiver(messageReceiver);
        container.start();
        
        // A daemon thread that watches for plugin acknowledgement timeouts using the dialogue
        // store. Being a daemon, it never keeps the JVM alive.
        Thread thread = new Thread(new PluginAckTimeoutRunnable(dialogueStore), "PluginAckTimeoutRunnable");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Walks the relays in a forced transaction and starts one daemon thread per active relay to
     * activate its connector. Activation errors are only logged, and the transaction commits
     * without waiting for those threads.
     */
    private void startNetworkRelayConnectors() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            final ActiveMQNetworkConnectorManager connectorManager = 
                (ActiveMQNetworkConnectorManager) ServiceRegistry
                    .getInstance().getInstance(ActiveMQNetworkConnectorManager.class);
            log.debug("Found ActiveMQNetworkConnectorManager: " + connectorManager);
            
            for (final NetworkRelay networkRelay : getNetworkRelayFactory().getAllNetworkRelays()) {
                if (networkRelay.isActive()) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                connectorManager.activateNetworkConnector(networkRelay);
                            }
                            catch (Exception e) {
                                log.error(
                                    "Error initializing network connector to agent relay: " 
                                    + networkRelay.getName(), e);
                            }
                        }
                    };
                    Thread thread = new Thread(runnable, "Start Relay Connector: " + networkRelay.getName());
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Deactivates each active relay's connector synchronously, logging per-relay failures. It is
     * skipped when no connector manager is registered.
     */
    private void stopNetworkRelayConnectors() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            final ActiveMQNetworkConnectorManager connectorManager = 
                (ActiveMQNetworkConnectorManager) ServiceRegistry
                    .getInstance().getInstance(ActiveMQNetworkConnectorManager.class);
            if (connectorManager != null) {
                for (NetworkRelay networkRelay : getNetworkRelayFactory().getAllNetworkRelays()) {
                    if (networkRelay.isActive()) {
                        try {
                            connectorManager.deactivateNetworkConnector(networkRelay);
                        }
                        catch (Exception e) {
                            log.error(
                                    "Error initializing network connector to agent relay: " 
                                    + networkRelay.getName(), e);
                        }
                    }
                }
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
    
    
    private void startAgentUsageTracking() {
        // Delay defaults to 5 and interval to 10, both as system properties and both in minutes. A
        // non-numeric value throws.
        int delay = Integer.parseInt(System.getProperty("com.torrotix.ds.rcl.tracking.delay", "5"));
        int interval = Integer.parseInt(System.getProperty("com.torrotix.ds.rcl.tracking.interval", "10"));
        SchedulerService service = (SchedulerService) ServiceRegistry.getInstance().getInstance(SchedulerService.class);
        service.scheduleRecurring(new AgentUsageCollector(), delay, interval, TimeUnit.MINUTES);
    }
    
    /**
     * Starts the security system.
     * 
     * @throws Exception error starting the security system
     */
    private void startSecuritySystem() throws Exception {
        log.info("Configuring Security System...");
        // LDAP pool defaults are written into the system properties before any JAAS login can open
        // an LDAP connection.
        configureLdapPooling();
        PrefixedConfiguration prefixedConfig = new PrefixedConfiguration(
            new LoginConfiguration());
        try {
            Configuration jvmConfig = Configuration.getConfiguration();
            // The JVM's default JAAS configuration, when present, is kept under the "ActiveMQ"
            // prefix. Failing to read it is logged at debug level and ignored.
            prefixedConfig.addConfiguration("ActiveMQ", jvmConfig);
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
            	log.debug("Error getting default jaas configuration.", e);
            }
        }
        // Replaces the JVM-wide JAAS configuration, so every later login lookup goes through the
        // prefixed one.
        Configuration.setConfiguration(prefixedConfig);
        log.info("Configured authentication realms in JAAS.");
        
        HibernateSecurityConfig.getInstance().configureStandardFactories();
        
        AccessManagerFactory.setAccessManager(new LocalAccessManager("APIAuthentication"));

        deleteExpiredAuthTokensService = new AuthTokenCleanupService();
        deleteExpiredAuthTokensService.start();
        
        SecurityConfiguration secConf = SecurityConfiguration.getInstance();
        secConf.setUserLookup(new UserLookup());
        secConf.setSecurityAdminActionName("Manage Security");        
        secConf.setTeamAdminActionName("Add Team Members");        
        // Fixed ids are registered as all-permission users, system users, the user with no
        // permissions, the system role and the system team. These are the fixed identities the
        // security layer treats specially.
        secConf.addUserIdWithAllPermissions("20000000000000000000000001000000");
        secConf.addSystemUserId("20000000000000000000000111000000");
        secConf.addUserIdWithAllPermissions("20000000000000000000000111000000");
        secConf.addSystemUserId("20000000000000000000011111000000");
        secConf.setUserWithNoPermissions("20000000000000000000011111000000");
        secConf.setSecurityPolicy(new UDSecurityPolicy());
        secConf.setSystemRoleId("20000000000000000000000000010001");
        secConf.setSystemTeamId("20000000000000000000000100000000");        
        secConf.setAuditFactory(getAuditFactory());
        
        // Every id listed here is marked non-deletable. The last one is also excluded from team
        // and group membership.
        secConf.addNonDeletableId("20000000000000000000000000010001");
        secConf.addNonDeletableId("979b2e9f-d214-49f6-87c5-6f0403829df1");
        secConf.addNonDeletableId("f722b338-01c1-43cb-bc53-853cfb0d2249");
        secConf.addNonDeletableId("251a33d3-3e62-47c5-b64e-ad4b0494cecb");
        secConf.addNonDeletableId("20000000000000000000000001000000");
        secConf.addNonDeletableId("20000000000000000000000111000000");
        secConf.addNonDeletableId("20000000000000000000011111000000");
        secConf.addNonDeletableId("3bc38da4-4811-4aa6-bef3-05d87d34d0b5");
        secConf.addNonDeletableId("fcb9ec26-4f0d-4c8a-83df-2a55afcb7153");
        secConf.addNonDeletableId("79f349d5-0c10-476b-a8ca-35367cf689c9");
        secConf.addNonDeletableId("20000000000000000000000100000000");
        secConf.addNonDeletableId("152af02e-1c31-4d8c-95bf-36e20851a83d");
        secConf.addNonDeletableId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        
        secConf.addNoTeamsUserId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        secConf.addNoGroupsUserId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        log.info(" done");
    }

    public void stopDeleteExpiredAuthTokensService() { 
        // Null-safe, so shutdown works when the security system never started.
        if (deleteExpiredAuthTokensService != null) {
            deleteExpiredAuthTokensService.stop();
        }
    }
    
    private void startTranslation() {
        List<Locale> supportedLocales = new ArrayList<Locale>();
        
        // Copies the supported locales into a list for TranslateUtil. The default locale comes
        // from SystemConfiguration.
        for (Locale locale : SUPPORTED_LOCALES) {
            supportedLocales.add(locale);
        }
        
        TranslateUtil.init(supportedLocales);
        TranslateUtil.getInstance().loadBundle("com.torrotix.ds.i18n.ServerBundle");
        TranslateUtil.setDefaultLocale(getSystemConfiguration().getDefaultLocale());
    }
    
    public CalendarEntryNotificationService getCalendarService() {
        return eventScheduler;
    }
    
    protected void initializeEncryptionKey()
    throws GeneralSecurityException, IOException {

        // load keystore and retrieve key with alias for encryption
        String keyAlias = getProps().getProperty("encryption.keystore.alias");
        
        // Falls back to the server keystore password, with a warning, when no encryption keystore
        // password is set. Either value is stored encrypted and decrypted before use.
        String encKeyPass = getSecuredProps().getProperty("encryption.keystore.password");
        if (encKeyPass == null) {
            log.warn("Property encryption.keystore.password not set. Using value from property "
                    + "server.keystore.password");
            encKeyPass = getSecuredProps().getProperty("server.keystore.password");
        }
        
        // Fails startup unless the configured alias holds a secret key. It then loads every secret
        // key in the keystore into a map.
        assertSecretKeyExists((String) getProps().get("encryption.keystore"), keyAlias, CryptStringUtil.decrypt(encKeyPass));
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap(
                (String) getProps().get("encryption.keystore"), CryptStringUtil.decrypt(encKeyPass));
        // Builds an AES/CBC/PKCS5Padding algorithm with the alias and all keys, registers it and
        // makes it the default. Later encrypt calls use it.
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, "AES/CBC/PKCS5Padding", keys);
        
        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
        
        AgentLogFileService logService = (AgentLogFileService) ServiceRegistry.getInstance()
                                     .getInstance(AgentLogFileService.class);
        
        // Only the file-system log service gets an upload token engine, and only after
        // testSecretAlias confirms the alias.
        if (logService instanceof FileSystemAgentLogFileService) {
            SecretSourceImpl source = new SecretSourceImpl(keys);
            
            UploadTokenEngine engine = new UploadTokenEngine(keyAlias, source);
            
            engine.testSecretAlias();
            
            ((FileSystemAgentLogFileService) logService).setUploadTokenEngine(engine);
        }
    }
    
    /**
     * Loads the keystore itself and throws GeneralSecurityException if the alias has no key, or if
     * the key is not a SecretKey. In that second case the message names both the expected and the
     * actual class.
     */
    private void assertSecretKeyExists(String keyStorePath, String alias, String keyStorePassword)
    throws GeneralSecurityException, IOException {
    
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Key key =  keyStore.getKey(alias, keyStorePassword.toCharArray());
        
        if (key == null) {
            throw new GeneralSecurityException("Could not retrieve encryption key from keystore. "
            		+ "Shutting down.");
        } 
        else if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
        
            throw new GeneralSecurityException(builder.toString());
        }   
    }
    
    /**
     * Reads every alias with the keystore password and keeps only SecretKey entries, so private
     * keys and certificates are skipped. An entry protected by a different password throws from
     * getKey.
     */
    private Map<String, SecretKey> retrieveAliasToSecretKeyMap(String keyStorePath, String keyStorePassword)
    throws GeneralSecurityException, IOException {
        
        Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
            if (key instanceof SecretKey) {
                keys.put(alias, (SecretKey) key);
            }
        }
        
        return keys;
    }

    /**
     * Loads a JCEKS KeyStore from a file.
     * 
     * @param keyStoreFilePath keystore file path
     * @param keyStorePassword keystore password, unencrypted
     * @return loaded keystore
     * @throws GeneralSecurityException e
     * @throws IOException e
     */
    private KeyStore loadKeyStore(String keyStoreFilePath, String keyStorePassword)
            throws GeneralSecurityException, IOException {

        // Always loads a JCEKS keystore. If the JVM has no JCEKS support, that is a
        // RuntimeException rather than a checked exception.
        String type = "JCEKS";
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Key store type \""
                + type + "\" is not available", e);
        }

        File file = new File(keyStoreFilePath);

        InputStream in = new FileInputStream(file);
        try {
            // The stream is closed in a finally block, even when the password is wrong and load
            // throws.
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        finally {
            in.close();
        }

        return keyStore;
    }
    
    private void configureReplicatedCodestation() throws IOException {
        log.info("Configuring Replicated Codestation...");
        // Sets the Jersey buffer size to 65536 only when the system property is unset, writing it
        // to props as well.
        String bufferSize = System
                .getProperty("com.sun.jersey.core.util.ReaderWriter.BufferSize");
        if (bufferSize == null) {
            setConfigProperty(
                    "com.sun.jersey.core.util.ReaderWriter.BufferSize",
                    "65536");
        }

        TxManager txman = UDTxManagerLookup.get();

        SortedProperties props = getProps();
        // server.unique.id must be a valid UUID string, otherwise fromString throws.
        // initializeUniqueId ensures one exists.
        UUID id = UUID.fromString(props.getProperty("server.unique.id"));

        File repoVarDir = 
            new File(ServerLayoutService.getInstance().getHaDir(), "var");
        File repoDir = new File(repoVarDir, "repository");
        File blobDir = new File(repoDir, "blob");
        File ptrDir = new File(repoDir, "ptr");
        File stageDir = new File(repoDir, "stage");

        // Under the HA directory's var/repository, blobs, pointers and staging each get their own
        // folder. The artifact set manager combines the pointer store and blob manager, with
        // replication turned off.
        BlobStore store = new BlobStoreImpl(blobDir);
        PtrStoreLockManager lm = new PtrStoreLockManagerUCD(txman);
        PtrStore ptr = new PtrStoreFS(ptrDir, lm);
        BlobManager bm = new BlobManagerImpl(id, store);
        ArtifactSetManagerImpl asm = new ArtifactSetManagerImpl(id, ptr, bm);
        asm.setReplicationEnabled(false);
        CodestationService cs = new CodestationServiceImpl(asm, bm, stageDir);
        // The service is wrapped and started before the lookups are published.
        codestationService = new CodestationServiceUCD(cs);
        codestationService.start();

        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        LegacyStageDirLookup.set(stageDir);
        CodestationServiceLookup.set(codestationService);

        ArtifactsResourceSecurityLookup
                .set(new ArtifactsResourceSecurityUCD());
        AsmResourceSecurityLookup.set(new AsmResourceSecurityUCD());
        BmResourceSecurityLookup.set(new BmResourceSecurityUCD());

        // CodestationUpgrader is first obtained inside a transaction, then started after the
        // commit.
        txman.begin();
        try {
            CodestationUpgrader.getInstance();
            txman.commit();
        }
        finally {
            txman.end();
        }

        CodestationUpgrader.getInstance().start();
        log.info(" done");
    }
    
    private void checkFips() {
        // Does nothing unless FIPS is requested. A request that cannot be honored throws and stops
        // startup.
        if (FIPSHelper.isFipsRequested()) {
            if (FIPSHelper.isFipsEnabled()) {
                log.info("*********************************");
                log.info("FIPS 140-2 Compliant Mode Enabled");
                log.info("*********************************");
            }
            else {
                throw new RuntimeException(
                    "Torrotix Deploy could not be started in FIPS mode.");
            }
        }

    }

    /**
     * Bridges java.util.logging to UCD's configured logging mechanism (log4j)
     */
    private void bridgeJulLogging() {
        // Reset removes the existing java.util.logging handlers, and the root logger then gets
        // only the log4j bridge handler.
        LogManager.getLogManager().reset();
        
        java.util.logging.Logger logger =
                LogManager.getLogManager().getLogger("");
        logger.addHandler(new Log4jBridgeHandler());
        
        Logger jul = Logger.getLogger("java.util.logging");
        // The level of the log4j logger named "java.util.logging" sets the root level, falling
        // back to WARN when it has none. For example, DEBUG maps to FINE and ERROR or FATAL to
        // SEVERE.
        Level level = jul.getEffectiveLevel();
        
        if (level == null) {
            level = Level.WARN;
        }
        
        switch (level.toInt()) {
            case Level.ALL_INT:
                logger.setLevel(java.util.logging.Level.ALL);
                break;
            case Level.TRACE_INT:
                logger.setLevel(java.util.logging.Level.FINEST);
                break;
            case Level.DEBUG_INT:
                logger.setLevel(java.util.logging.Level.FINE);
                break;
            case Level.INFO_INT:
                logger.setLevel(java.util.logging.Level.INFO);
                break;
            case Level.WARN_INT:
                logger.setLevel(java.util.logging.Level.WARNING);
                break;
            case Level.ERROR_INT:
            case Level.FATAL_INT:
                logger.setLevel(java.util.logging.Level.SEVERE);
                break;
            case Level.OFF_INT:
                logger.setLevel(java.util.logging.Level.OFF);
                break;
        }
    }

    /**
     * Only the text "true", in any case, enables the JMX monitor.
     */
    private void setJMXMonitor() {
        Properties props = getProps();;
        String monitoring = props.getProperty("jmx.monitoring.enabled");
        jmxMonitor = (monitoring != null
                && Boolean.parseBoolean(monitoring));
    }
    
    /**
     * Reads the HA update interval and raises it to at least 30, with a warning. "10" becomes 30,
     * "45" stays 45, and a missing value gives 30. A non-numeric value throws.
     */
    private int getJMXHAUpdateInverval() {
        int minJMXupdateInterval = 30;
        int jmxHaUpdateInterval = minJMXupdateInterval;
        
        Properties props = getProps();;
        String monitoring = props.getProperty("jmx.monitoring.ha.update.interval");
        
        if (monitoring != null) {
            jmxHaUpdateInterval = Integer.parseInt(monitoring);
        }
        
        if (jmxHaUpdateInterval < minJMXupdateInterval) {
            log.warn("Cannot have jmx.monitoring.ha.update.interval set less than " 
                     + minJMXupdateInterval + ". Setting to " + minJMXupdateInterval);
            jmxHaUpdateInterval = minJMXupdateInterval;
        }
        
        return jmxHaUpdateInterval;
    }
  
    public static boolean getJMXMonitor() {
        return jmxMonitor;
    }

    /**
     * A missing property means single-server mode.
     */
    private void setHA() {
        SortedProperties props = getProps();
        String multiServer = props.getProperty(MULTI_SERVER); 
        ha = (multiServer != null && Boolean.parseBoolean(multiServer)); 
    }
    
    private boolean isAgentCommunicationAlwaysEncrypted() {
        SortedProperties props = getProps();
        String alwaysEncrypted = props.getProperty(AGENT_COMM_ALWAYS_ENCRYPTED); 
        return Boolean.parseBoolean(alwaysEncrypted);
    }

    
    /**
     * When the broker id is blank it generates one, writes it to props and the system properties,
     * and saves the properties right away. Later calls, including the one inside getBrokerUrl,
     * then return the same id.
     */
    private String getOrInitBrokerId() {
        Properties props = getProps();
        
        String brokerId = props.getProperty("server.brokerId");
        if (brokerId == null || brokerId.trim().equals("")) {
            brokerId = UniqueIDGenerator.getNextID();
            
            // since this is a one-time operation, storeProps
            setConfigProperty("server.brokerId", brokerId);
            storeProps();
        }
        
        return brokerId;
    }
    
    /**
     * Generate a broker URL or fix a user's URL, if necessary.
     * 
     * <p>
     * Unless a broker URL is configured, a VM transport URL named after this
     * server's broker ID is used.
     * </p>
     * 
     * @return the broker URL
     */
    private String getBrokerUrl() {
        String brokerId = getOrInitBrokerId();
        Properties props = getProps();

        String brokerUrl = props.getProperty("server.brokerUrl", "vm://server-" + brokerId
                + "?async=false&jms.prefetchPolicy.all=4000");

        if (!brokerUrl.toLowerCase(Locale.US).startsWith("vm://")) {
            // not in-memory broker
            return brokerUrl;
        }
        String suffix = brokerUrl.substring(5);
        if (suffix.startsWith("server-" + brokerId)) {
            // name matches
            return brokerUrl;
        }
        if (suffix.startsWith("server") && !suffix.startsWith("server-")) {
            // need name with server extended format
            return "vm://server-" + brokerId + suffix.substring(6);
        }
        throw new RuntimeException("Broker URL does not match broker name: " + brokerUrl);
    }
    
    private void setTransactionIsolationLevel() {
        // READ COMMITTED
        setConfigProperty(
            "hibernate.connection.isolation", 
            String.valueOf(java.sql.Connection.TRANSACTION_READ_COMMITTED));
    }
    
    /**
     * Writes to both the server properties and the system properties, so code reading either one
     * sees the same value.
     */
    private void setConfigProperty(String name, String value) {
        getProps().setProperty(name, value);
        System.setProperty(name, value);
    }
    
    /**
     * Same as setConfigProperty, but for the secured properties.
     */
    private void setSecuredConfigProperty(String name, String value) {
        getSecuredProps().setProperty(name, value);
        System.setProperty(name, value);
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
    
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    public boolean isHA() {
        return ha;
    }
    
    /**
     * Gets the broker ID for this server.
     * 
     * @return the broker ID assigned to this server
     */
    public String getBrokerId() {
        return serverId.getId();
    }

    private void startBackgroundUpgraders() {
        startComponentSourceConfigPropUpdater();
    }

    private void stopBackgroundUpgraders() {
        stopComponentSourceConfigPropUpdater();
    }
    
    /**
     * The upgrader is locked across servers by a fixed UUID. Whether it has already completed is
     * read inside a transaction. It starts only if not complete; otherwise the field is cleared,
     * so stopping it later does nothing.
     */
    private void startComponentSourceConfigPropUpdater() {
        HAUpgraderLockingSupport locker = new HAUpgraderLockingSupport(
                UUID.fromString("f4a690b8-a0c2-4060-9a69-46a97bfaa060"));
        compSourceConfigPropUpgrader = 
                new ComponentSourceConfigPropertyUpgrade(
                        locker, "SourceConfigPropertyUpgrader", 
                        false);

        boolean startUpgrader = false;
        UDTxManagerLookup.get().begin();
        try {
            startUpgrader =
                    compSourceConfigPropUpgrader.isUpgraderCompleted() ? false : true;
            UDTxManagerLookup.get().commit();
        } 
        finally {
            UDTxManagerLookup.get().end();
        }
        
        if (startUpgrader) {
            compSourceConfigPropUpgrader.start();
        }
        else {
            log.debug("SourceConfigPropertyUpgrader is already complete.");
            compSourceConfigPropUpgrader = null;
        }
    }
    
    private void stopComponentSourceConfigPropUpdater() {
        if (compSourceConfigPropUpgrader != null) {
            compSourceConfigPropUpgrader.stop();
            try {
                // Waits with a limit of 10000 passed to awaitShutdown and restores the interrupt
                // flag if interrupted.
                compSourceConfigPropUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * For each of the three JNDI LDAP pool settings missing from props, a default is written to
     * props and to the system properties. A value already in props is left as it is and not copied
     * here.
     */
    private void configureLdapPooling() {
        SortedProperties props = getProps();
        
        String timeout = props.getProperty("com.sun.jndi.ldap.connect.pool.timeout");
        if (timeout == null) {
            timeout = "60000";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.timeout", timeout);
        }
        
        String protocol = props.getProperty("com.sun.jndi.ldap.connect.pool.protocol");
        if (protocol == null) {
            protocol = "plain ssl";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.protocol", protocol);
        }
        
        String authentication = props.getProperty("com.sun.jndi.ldap.connect.pool.authentication");
        if (authentication == null) {
            authentication = "none simple";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.authentication", authentication);
        }
    }
    
    private NetworkRelayFactory getNetworkRelayFactory() {
        return FactoryLookup.getNetworkRelayFactory();
    }
    
    public void startDeleteExpiredAuthTokensService() {
        // Restarts the existing token cleanup service only. It does nothing if the service was
        // never created.
        if (deleteExpiredAuthTokensService != null) {
            deleteExpiredAuthTokensService.start();
        }
    }
    
    public void startAsyncEventService() throws Exception {
        if (asyncEventService != null) {
            asyncEventService.start();
        }
    }
    
    public void startAuditFactory() {
        getAuditFactory().start();
    }
    
    public void stopVC() {
        // Waits for the versioned repository started in startVC to shut down.
        repository.awaitShutdown();
    }
    
    public void checkVersionStamps() {
        String install_stamp = InstalledVersion.getInstance().getVersion();
        
        Properties props = getProps();
        String appdataDir = props.getProperty("server.appdata.dir");
        
        String appdata_stamp = InstalledVersion.getInstance().getAppdataVersion(appdataDir);
        String db_stamp = FactoryLookup.getServerVersionRecordFactory().getStamp();

        // All versions must match
        if ((install_stamp.equals(appdata_stamp)) && (appdata_stamp.equals(db_stamp))) {
            log.info("Version check passed.");
        }
        else {
            throw new RuntimeException("Failed to start - All UCD component stamp versions must equal." +
                    "\nInstall Version: " + install_stamp +
                    "\nAppData Version: " + appdata_stamp +
                    "\nDatabase Version: " + db_stamp);
        }
    }
}
