/*
 * Boots and stops the build server process: main creates the singleton and runs it, and start
 * brings services up in a fixed order, each step relying on what earlier steps prepared. Installed
 * properties are copied into system properties first, so later steps see them, including the agent
 * network setup that reads System.getProperties(). The database and Hibernate session factory come
 * before any unit of work, and the unit of work opened in start backs security, scheduler,
 * licensing and plugin loading until it is closed at the end. Any exception during start is logged
 * and turned into requestShutdown. shutdown stops services roughly in reverse order, mostly one
 * guarded step at a time, and commits its unit of work before the database stops.
 */
package com.torrotix.ubuild.main.server;

import bsh.util.BeanShellBSFEngine;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.air.devilfish.apps.ping.SaPingClient;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.air.devilfish.common.CachingSaDialogueStore;
import com.torrotix.air.devilfish.common.DefaultSaAppRegistry;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.DefaultSaMessageSender;
import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.FileSaMessageStore;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaMessageStore;
import com.torrotix.air.devilfish.jms.SaTransportJms;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategy;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginConfiguration;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.services.event.EventService;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.commons.fileutils.FileExtensionFilter;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.basic.BasicLockManager;
import com.torrotix.commons.service.ClassServicesConfigurationLoader;
import com.torrotix.commons.service.ClassServicesConfigurationLoaderImplXml;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.services.event.JMSEventService;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.integration.origami.commons.util.ssl.ClientAuthMode;
import com.torrotix.integration.origami.commons.util.ssl.KeyStoreX509CertStore;
import com.torrotix.integration.origami.commons.util.ssl.X509CertStore;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.container.tomcat.Container;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.LocalAccessManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.LoginConfiguration;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.DependencyDeletedEventListener;
import com.torrotix.ubuild.domain.profile.DependencyUpdatedEventListener;
import com.torrotix.ubuild.domain.repositoryusers.events.RepositoryCommittersAddedEventListener;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UserLookupImpl;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.i18n.I18NModule;
import com.torrotix.ubuild.main.UBuildServerModule;
import com.torrotix.ubuild.main.server.network.jms.BrokerInterface;
import com.torrotix.ubuild.main.server.network.jms.BrokerInterfaceFactory;
import com.torrotix.ubuild.main.server.network.jms.ServerBrokerInterface;
import com.torrotix.ubuild.main.server.properties.PropertySessionLookup;
import com.torrotix.ubuild.main.server.security.SecuritySessionLookup;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.UnitOfWorkFactory;
import com.torrotix.ubuild.persistence.UnitOfWorkFactoryDefault;
import com.torrotix.ubuild.plugin.PluginUtils;
import com.torrotix.ubuild.reporting.process.ProcessReportingEventListener;
import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;
import com.torrotix.ubuild.security.UBuildFineGrainedSecurityChecks;
import com.torrotix.ubuild.security.UBuildServerSecurityManager;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.cert.management.CertManagementListener;
import com.torrotix.ubuild.services.cert.management.CertManagementService;
import com.torrotix.ubuild.services.csindex.CodestationIndexService;
import com.torrotix.ubuild.services.csindex.LocalCodestationIndexService;
import com.torrotix.ubuild.services.database.DatabaseService;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.ubuild.services.email.EmailService;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;
import com.torrotix.ubuild.services.im.xmpp.XmppImService;
import com.torrotix.ubuild.services.license.DailyLicenseCheck;
import com.torrotix.ubuild.services.license.rcl.LicenseStatus;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.RCLManager;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;
import com.torrotix.ubuild.services.lock.AnthillLockManager;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.services.notification.NotificationService;
import com.torrotix.ubuild.services.plugin.PluginCommandExecutionService;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.services.scheduler.ScheduleDeletedEventListener;
import com.torrotix.ubuild.services.scheduler.ScheduleStoredEventListener;
import com.torrotix.ubuild.services.scheduler.Scheduler;
import com.torrotix.ubuild.services.steps.StepExecutorService;
import com.torrotix.ubuild.services.steps.TimeoutService;
import com.torrotix.ubuild.services.summary.BuildWorkflowSummaryService;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.spring.SpringSupport;
import com.torrotix.ubuild.upgrade.InProcessUpgrade;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.server.database.DatabaseDimensionFactory;
import com.torrotix.ureport.server.database.DatabaseFactCreator;
import com.torrotix.ureport.server.database.DatabaseFactTableFactory;
import com.torrotix.ureport.server.database.DatabaseReportFactory;
import com.torrotix.ureport.server.database.DatabaseType;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.server.rest.StagingResource;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.StagingDirectoryFactory;
import com.torrotix.vfs.util.FileDeletionReferenceListener;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.LogManager;

import javax.security.auth.login.Configuration;
import javax.sql.DataSource;

import net.sf.ehcache.CacheManager;

import org.apache.activemq.broker.BrokerService;
import org.apache.bsf.BSFManager;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.hibernate.SessionFactory;

/**
 * Constants from ServerConstants, such as SUPPORTED_LOCALES, VFS_REPOSITORY_FILE and
 * SA_RETRY_ON_START_DEFAULT, are used unqualified below. super.start and super.shutdown come from
 * Container and are called from inside this class's own start and shutdown.
 */
public class UBuildServer extends Container implements ServerConstants {
    private static final Logger log = Logger.getLogger(UBuildServer.class.getName());

    /**
     * The path is relative, so it resolves against the process working directory. It is locked
     * only when the system property named by ACQUIRE_EXCLUSIVE_FILE_LOCK is true.
     */
    private static final File SERVER_LOCK_FILE = new File("install.server.lck");
    private static final String ACQUIRE_EXCLUSIVE_FILE_LOCK = "install.server.exclusive.file.lock";

    /**
     * These topic names are handed to SaTransportJms in startSaContainer: the server receives on
     * serverTopic and sends on agentTopic.
     */
    public static final String receiveTopicName = "serverTopic";
    public static final String sendTopicName = "agentTopic";
    public static final String relayedAgentQueueName = "relayedAgentQueue";

    /**
     * main sets this before run is called, so getInstance returns the running server during
     * startup. main is the only place in this class that assigns it.
     */
    private static UBuildServer instance;
    /**
     * start replaces this twice with child injectors, first for persistence and then for i18n, so
     * getInjector returns whichever stage has been reached. Callers reading it early get the root
     * injector only.
     */
    private Injector injector;

    /**
     *  Lock to prevent multiple servers from starting.
     */
    private FileLock serverExclusivityLock;

    /**
     * Any Throwable that escapes run, errors included, is printed and ends the JVM with status 1.
     * Exceptions that start catches itself are handled there and never reach this handler.
     */
    public static void main(String[] args) {
        instance = new UBuildServer();
        try {
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public static UBuildServer getInstance() {
        return instance;
    }

    /**
     * Stays null until start reaches the scheduler step. shutdown checks for null, so a start that
     * failed part way can still be shut down.
     */
    private Scheduler scheduler = null;

    /**
     * Stays null until the database step of start. shutdown commits its unit of work and stops the
     * database only when this is set.
     */
    private DatabaseService databaseService = null;

    /**
     * start registers the hook and shutdown removes it first, so an orderly shutdown does not also
     * set off the hook.
     */
    private Thread shutdownHook = null;

    private Thread log4jFileWatcherThread = null;

    private SslSupport sslSupport;

    /**
     * These fields are volatile because start writes them and code on other threads may read them.
     */
    private volatile SystemConfiguration systemConfig;

    private volatile Properties installedProps;

    private volatile ConnectionStrategy jmsConnectionStrategy;

    private volatile EventService eventService;

    private volatile SaContainer saContainer;

    private volatile HibernateUtil2 hibernateUtil;

    public Injector getInjector() {
        return injector;
    }


      /**
     * Start up services and begin listening for Agents, workflows, etc.
     */
    @Override
    public void start() {

        // Declared outside the try so the catch block can close it. It is created only after the
        // unit-of-work factory has its session factory.
        UnitOfWork uow = null;

        try {
            // Set any default JVM system properties, in case they aren't set yet.
            DefaultServerConfiguration dsc = new DefaultServerConfiguration();
            // Defaults are applied before installed.properties is read. Entries from that file,
            // copied into system properties next, therefore override them.
            dsc.setDefaultVariables();

            // bootstrap some system properties
            this.installedProps = loadInstalledProperties();

            // set up SSL config
            initSSLSettings();

            // Built from the same Properties object that loadInstalledProperties returned, so the
            // password entries reach it already encrypted.
            this.systemConfig = SystemConfiguration.initialize(this.installedProps);

            // Configure logging early to catch any subsequent errors.
            configureLogging();

            // Installed before the user and lock checks, so those checks and every later step run
            // under UBuildServerSecurityManager.
            configureSecurityManager();

            // Stops startup when install.server.user names a different account from the one
            // running the process; see validateProcessUser.
            validateProcessUser();

            // Runs before the injector, database and broker exist, so a refused lock aborts
            // startup before any of them is touched.
            acquireExclusiveFileIfNeeded();

            // Give some feedback to the user watching stdout.
            System.out.println("Starting IBM TorroTix Build");

            // Root injector built from UBuildServerModule. PersistenceModule and I18NModule are
            // layered on it later with createChildInjector, and child injectors inherit parent
            // bindings, so root bindings stay visible at every stage.
            this.injector = Guice.createInjector(new UBuildServerModule());

            // The hook runs when the JVM exits without shutdown having removed it first, for
            // example on a termination signal. It only asks for shutdown through requestShutdown.
            this.shutdownHook = new Thread() {
                @Override
                public void run() {
                    log.info("Unexpected shutdown requested, server may take up to 1 minute to stop");
                    requestShutdown();
                }
            };

            // Registered before the database and broker start, so a JVM stop during the rest of
            // startup still asks for shutdown.
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            // Register BeanShell as a BSF scripting engine
            BSFManager.registerScriptingEngine("beanshell",
                    BeanShellBSFEngine.class.getName(), null);

            // Ensure the P6Spy driver is loaded
            Class.forName("com.p6spy.engine.spy.P6SpyDriver");

            // Configure APIs and SPIs
            System.setProperty(ClassServicesConfigurationLoader.class.getName(),
                    ClassServicesConfigurationLoaderImplXml.class.getName());

            // Points the context class loader at the server's own loader, so libraries that look
            // classes up through it resolve against the server classpath. It is set again after
            // the server settings are restored.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            log.debug("Context ClassLoader: " + Thread.currentThread().getContextClassLoader());
            log.debug("Main Class ClassLoader: " + getClass().getClassLoader());
            log.debug("System Classloader: " + ClassLoader.getSystemClassLoader());

            // Start the embedded database
            System.out.println("Database starting...");
            // The database is started before the persistence child injector is created, and the
            // session factory is only requested after that.
            this.databaseService = DatabaseService.getInstance();
            this.databaseService.startDatabase();
            System.out.println("Database started");

            // Create a child injector
            this.injector = injector.createChildInjector(new PersistenceModule(this.installedProps));

            // Configure the hibernate utility
            this.hibernateUtil = this.injector.getInstance(HibernateUtil2.class);

            // getInstance must return a UnitOfWorkFactoryDefault here, or the cast throws
            // ClassCastException and startup aborts through the catch block. The factory needs its
            // session factory before any UnitOfWork is created.
            UnitOfWorkFactoryDefault uowFactory = (UnitOfWorkFactoryDefault) UnitOfWorkFactory.getInstance();
            SessionFactory sessionFactory = hibernateUtil.getSessionFactory();
            // A null session factory becomes an exception, so the catch block logs it and requests
            // shutdown.
            if (sessionFactory == null) {
                throw new Exception("Unable to create Hibernate Session Factory");
            }
            uowFactory.setHibernateSessionFactory(sessionFactory);

            // Start a unit of work
            uow = UnitOfWork.createSystemUnitOfWork();

            // Configure Security
            configureSecurity();

            // Start the Execution Service
            RunnableExecutionService.getInstance().start();

            // get the server settings singleton
            System.out.println("Loading Server Settings...");
            // restore loads the persisted settings inside the open unit of work. The same object
            // later supplies licensing data and the keystore values for SslSupport.
            ServerSettingsFactory settingsFactory = ServerSettingsFactory.getInstance();
            ServerSettings settings = settingsFactory.restore();
            System.out.println("Server Settings loaded");

            // Somewhere, the context class loader gets changed.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            System.out.println("Scheduler starting...");
            // Get the Scheduler and start it
            this.scheduler = Scheduler.getInstance();
            this.scheduler.start();
            // This commit saves the work done since the unit of work was opened: security setup,
            // settings restore and scheduler start. The unit of work stays in use for the
            // following steps until it is closed at the end of start.
            uow.commit();

            System.out.println("Scheduler started");

            // Start the RepositoryUsersService
            RepositoryUsersService.start();

            // Contact the license server
            configureLicensing(settings);

            // Configure event portion of the distributed event service
            this.eventService = EventServiceFactory.getInstance().getEventService();

            // Configure properties
            configureProperties();

            // Prepare reporting
            configureReporting();

            // Configure and load plugins
            System.out.println("Loading plugins...");
            // configurePlugins must run first, because loadStagedPlugins builds its PluginLoader
            // from the PluginConfiguration singleton that configurePlugins fills with the plugin
            // directory and the Hibernate utility.
            configurePlugins();
            loadStagedPlugins();
            System.out.println("Plugins loaded");

            // Create a child injector
            this.injector = this.injector.createChildInjector(new I18NModule());

            // Start the SSL support
            this.sslSupport = new SslSupport();
            // Set the keystore password
            sslSupport.setKeyStorePassword(CryptStringUtil.decrypt(settings.getKeystorePassword()));
            // Set the keystore key password
            sslSupport.setKeyPassword(CryptStringUtil.decrypt(settings.getKeystoreKeyPassword()));
            // Set the location of the keystore file
            sslSupport.setKeyStoreFile(settings.getKeystoreFile());
            // Whether or not to check the certificate is part of the trusted certificate db
            sslSupport.setCheckCertificates(settings.isMutualAuth());
            // Whether to store untrusted certs in the trusted db
            sslSupport.setStoreUntrustedCertificates(settings.isMutualAuth());
            // Whether or not agents will require the server to send certs
            ClientAuthMode authMode = settings.isMutualAuth() ? ClientAuthMode.REQUIRED : ClientAuthMode.NOT_DESIRED;
            // All three SSL options follow isMutualAuth. When it is on, certificates are checked
            // against the trusted store, untrusted ones are stored, and the client auth mode is
            // REQUIRED. When it is off, certificates are neither checked nor stored and the mode
            // is NOT_DESIRED. The two passwords are held encrypted in the settings and are
            // decrypted only to hand them to SslSupport.
            sslSupport.setClientAuthMode(authMode);

            // Recheck the key store every 60 seconds
            sslSupport.setKeyStoreCheckSeconds(60);

            // fail early if a key is missing with the configured keyAlias
            try {
                // The key alias is checked before the broker interface is created from sslSupport.
                // A missing keystore file surfaces as FileNotFoundException and is rewrapped with
                // the configured path in the message.
                if (!sslSupport.isKeyPresent(settings.getKeystoreKeyAlias())) {
                    throw new IllegalStateException("Server key '" + settings.getKeystoreKeyAlias() + "' has not been created. A key should have been created on installation.");
                }
            } catch (FileNotFoundException e) {
                throw new Exception("Keystore not found. '" + settings.getKeystoreFile() + "' is required.", e);
            }

            // Start the server's ActiveMQ broker interface
            ServerBrokerInterface brokerInterface = new ServerBrokerInterface(sslSupport);
            // Published in BrokerInterfaceFactory before it is started; shutdown later looks it up
            // there to stop it.
            BrokerInterfaceFactory.setBrokerInterface(brokerInterface);
            brokerInterface.start();

            // start the network system
            startNetworkSystem(System.getProperties());

            // configure the Event Service
            EventServiceFactory.getInstance().configureEventService(jmsConnectionStrategy);

            // start the service that deals with obtaining and managing certificates
            CertManagementService.start();

            // setup the lock manager to be persisted
            LockPersistenceManager lpm = injector.getInstance(LockPersistenceManager.class);
            AnthillLockManager manager = injector.getInstance(AnthillLockManager.class);
            // lpm.init receives the lock manager's handle before manager.start runs. Both objects
            // come from the i18n-stage injector, which still sees the bindings of the earlier
            // stages.
            lpm.init(manager.getHandle());
            manager.start();

            // Start the CodeStation Lock Manager
            CodestationRepositoryLockManagerFactory.getLockManager().start();
            // The lock manager and its auto-release pool are started here and are shut down
            // separately in shutdown, each in its own guarded step.
            CodestationRepositoryLockManagerFactory.getAutoReleasePool().start();

            // Start the CodeStation VFS
            startVFS();

            // Start the NotificationService
            NotificationService.getInstance().start();

            // Start the TimeoutService
            TimeoutService.getInstance();

            // Start the BuildWorkflowSummaryService
            BuildWorkflowSummaryService.getInstance();

            // register workflow step executor service
            ServiceRegistry.getInstance().registerService(StepExecutorService.class, new StepExecutorService());

            // start the BuildService
            System.out.println("Build Service and Dependency Cache starting...");
            BuildService buildService = BuildService.getInstance();
            // init runs synchronously between the two console messages, so a hang here shows as
            // the start message without the finished one.
            buildService.init();
            System.out.println("Build Service and Dependency Cache started");

            // start timed-token maker thread
            AuthTokenService.getInstance().start();

            // A failure here is not caught locally, unlike the XMPP service below, so it aborts
            // startup through the outer catch.
            EmailService.start();

            try {
                // start XMPP support for IM notifications
                XmppImService.getInstance().start();
            }
            catch (Exception e) {
                // don't want to completely abort the Server start if this fails
                log.error("Could not start XMPP IM service!", e);
            }

            new BeansIntrospectorCleaner();

            // Start Code Station indexing service
            if (Boolean.getBoolean("codestation.indexing")) {
                // Indexing runs only when the system property codestation.indexing equals true,
                // ignoring case, which is how Boolean.getBoolean reads it. The index directory is
                // relative to the working directory, like the other ../var paths in this file.
                File csIndexDir = new File("../var/codestation_index");
                // Existence is checked before the service is constructed, so the index is rebuilt
                // only when the directory was absent at startup. An existing directory is used as
                // it is.
                boolean seedIndex = !csIndexDir.exists();
                LocalCodestationIndexService indexService = new LocalCodestationIndexService(csIndexDir);
                if (seedIndex) {
                    indexService.rebuildIndex();
                }
                ServiceRegistry.getInstance().registerService(CodestationIndexService.class, indexService);
            }

            // subscribe for events
            JMSEventService jmsEventService = (JMSEventService) DistributedEventServiceFactory.getEventService();
            // The cast requires DistributedEventServiceFactory to return a JMSEventService. All
            // four listeners are registered before start, so they are in place when the service
            // starts.
            jmsEventService.registerEventListener(new DependencyDeletedEventListener());
            jmsEventService.registerEventListener(new DependencyUpdatedEventListener());
            jmsEventService.registerEventListener(new ScheduleDeletedEventListener());
            jmsEventService.registerEventListener(new ScheduleStoredEventListener());
            jmsEventService.start();

            // Registered without an explicit class key, unlike StepExecutorService above.
            ServiceRegistry.getInstance().registerService(new PluginCommandExecutionService());

            // The container's own start runs only after every service above is up and the event
            // listeners are subscribed. Workflow recovery follows it.
            super.start();

            // Recover workflows, which have been running while we died.
            WorkflowService.getInstance().recover();

            // check for any remaining in-process upgrade needs
            URL upgradePropsURL = getClass().getClassLoader().getResource("upgrade.properties");
            // The upgrade file path comes from the classpath resource URL. The upgrade runs on a
            // daemon thread, so startup does not wait for it and it does not keep the JVM alive.
            File upgradePropsFile = new File(upgradePropsURL.getFile());
            InProcessUpgrade inProcessUpgrade = new InProcessUpgrade(upgradePropsFile);
            Thread thread = new Thread(inProcessUpgrade, "InProcessUpgrade");
            thread.setDaemon(true);
            thread.start();

            // Closing ends the startup unit of work. The commits in between were made by the steps
            // themselves, such as the scheduler step, licensing and plugin loading.
            uow.close();
        }
        catch (Exception e) {
            // Any Exception from the steps above lands here. The unit of work is closed if one was
            // opened, and the finally block calls requestShutdown even if closing throws.
            log.error(e.getMessage(), e);
            try {
                if (uow != null) {
                    uow.close();
                }
            }
            finally {
                requestShutdown();
            }
        }
    }

    /**
     * Copies SUPPORTED_LOCALES into an ArrayList because Arrays.asList returns a fixed-size list
     * that would reject add. Each call builds a new list, so callers may change it. With the
     * GlobalizationTesting flag on, two extra locales are appended, so a base of 5 locales gives
     * 7.
     */
    public List<Locale> getSupportedLocales() {
        List<Locale> supportedLocales = new ArrayList<Locale>(Arrays.asList(SUPPORTED_LOCALES));
        if (FeatureFlag.GlobalizationTesting.isEnabled()) {
            supportedLocales.add(new Locale("rpx", "RPX"));
            supportedLocales.add(new Locale("tvt", "TVT"));
        }
        return supportedLocales;
    }
    /**
     * Boolean.getBoolean is true only when the system property reads "true", ignoring case.
     * Because installed.properties entries are copied into system properties, the switch can be
     * set in that file. A refused lock throws, and start turns that into a shutdown.
     */
    private void acquireExclusiveFileIfNeeded() throws Exception {
        boolean acquireExclusiveFileLock = Boolean.getBoolean(ACQUIRE_EXCLUSIVE_FILE_LOCK);
        if (acquireExclusiveFileLock) {
            if (!acquireServerExclusivityLock()) {
                String msg = "Unable to acquire exclusive file lock. This happens when the server is already" +
                    " running or is installed on NFS. If installed on NFS, turn this check off in the" +
                    " conf/server/installed.properties file using the " + ACQUIRE_EXCLUSIVE_FILE_LOCK + " property.";
                throw new Exception(msg);
            }
        }
    }

    /**
     * The check is skipped when install.server.user is unset or empty. Otherwise the name must
     * equal user.name exactly, case included. For example, install.server.user=builder while the
     * process runs as root fails with "Expected to be run as builder but detected user root".
     */
    private void validateProcessUser() throws Exception {
        String runAsUser = System.getProperty("install.server.user");
        String currentUser = System.getProperty("user.name");
        if (StringUtils.isNotEmpty(runAsUser) && !StringUtils.equals(runAsUser, currentUser)) {
            String msg = String.format("Expected to be run as %s but detected user %s", runAsUser, currentUser);
            throw new Exception(msg);
        }
    }

    /**
     * Looks up installed.properties on the classpath twice: once as a URL, turned into a File so
     * the file can be rewritten, and once as a stream to load it.
     */
    private Properties loadInstalledProperties() throws IOException, GeneralSecurityException {
        Properties installedProps = new Properties();

        URL installedPropsURL = getClass().getClassLoader().getResource("installed.properties");
        File installedPropsFile = new File(installedPropsURL.getFile());
        log.info("Loading " + installedPropsFile.getCanonicalPath());
        InputStream installedPropsStream = getClass().getClassLoader().getResourceAsStream("installed.properties");
        try {
            installedProps.load(installedPropsStream);
        } finally {
            if (installedPropsStream != null) {
                installedPropsStream.close();
            }
        }
        // Every entry is copied into system properties, overwriting values already there, so code
        // that reads system properties, such as startNetworkSystem, sees the installed settings.
        // The String casts hold because Properties.load only stores strings.
        for (Map.Entry<Object, Object> entry : installedProps.entrySet()) {
            String installedProp = (String) entry.getKey();
            String installedPropValue = (String) entry.getValue();
            System.setProperty(installedProp, installedPropValue);
        }

        // Encrypt unencrypted passwords and store them in the installed props file.
        Set<String> securedPropertyNames = new HashSet<String>();
        // Only these three entries are encrypted in the file; any other property is left as
        // written.
        securedPropertyNames.add("install.server.db.password");
        securedPropertyNames.add("install.server.keystore.password");
        securedPropertyNames.add("install.server.keystore.key.password");

        boolean writePropertiesBackToFile = false;
        for (String propertyName : securedPropertyNames) {
            String propertyValue = installedProps.getProperty(propertyName);
            // Values that CryptStringUtil.isEncrypted already accepts are left alone, so each
            // plaintext password is handled once. A plaintext install.server.db.password is
            // encrypted, replaced in both installedProps and the system properties, and flags the
            // file for rewriting. On the next start it reads as encrypted and is skipped.
            if (propertyValue != null
                    && !CryptStringUtil.isEncrypted(propertyValue)) {
                String encryptedValue = CryptStringUtil.encrypt(propertyValue);
                installedProps.setProperty(propertyName, encryptedValue);
                System.setProperty(propertyName, encryptedValue);
                writePropertiesBackToFile = true;
            }
        }

        // The file is rewritten once after the loop with Properties.store, which writes every
        // entry plus a timestamp comment, so the original file's comments and ordering are not
        // kept. A write failure is only logged, and startup continues with the encrypted values in
        // memory.
        if (writePropertiesBackToFile) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(installedPropsFile);
                installedProps.store(output, null);
            } catch (Exception e) {
                log.error("Error writing secure properties back to the installed.properties file.", e);
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        }

        return installedProps;
    }

    private void configureLogging() throws Exception {
        // Configure log4j for server
        URL log4jURL = getClass().getClassLoader().getResource("log4j.properties");
        // A missing log4j.properties is fatal and throws before any watcher thread is created.
        if (log4jURL == null) {
            throw new Exception("No log4j.properties file could be found.");
        }

        // Quiet mode stops log4j from printing its own internal diagnostics to the console.
        LogLog.setQuietMode(true);
        LogLog.setInternalDebugging(false);

        // The watcher gets the file behind the classpath URL and a 60000 ms (one minute) interval.
        // update is called once here, on the calling thread, so the configuration applies before
        // the watcher thread starts.
        Log4jFileWatcher log4jFileWatcher =
            new Log4jFileWatcher(new File(log4jURL.getFile()), 60000L);
        log4jFileWatcher.update();

        // A daemon thread, so it never keeps the JVM running; shutdown interrupts it.
        this.log4jFileWatcherThread = new Thread(log4jFileWatcher, "Log4j File Watcher");
        this.log4jFileWatcherThread.setDaemon(true);
        this.log4jFileWatcherThread.start();

        // Resetting java.util.logging removes all of its handlers, including the default console
        // handler, so messages logged through it are no longer printed by that handler.
        LogManager.getLogManager().reset();
    }

    /**
     * props is System.getProperties(), the live system property set, so any value written into it
     * is visible to the whole process.
     */
    private void startNetworkSystem(Properties props) throws Exception {
        log.info("Configuring Agent Network System...");
        // setup JMS-based connectivity to agents
        startJMSConnectionStrategy(props);
        // Must follow startJMSConnectionStrategy, because the SA transport is built on
        // jmsConnectionStrategy and reads the endpoint id that the strategy step may have just
        // generated into the same props.
        startSaContainer(props);
        startNetworkRelayConnectors();
        log.info(" done");
    }

    private void startJMSConnectionStrategy(Properties props) throws Exception {
        String endpointId = props.getProperty("install.server.endpointId");
        // A missing or blank endpoint id is replaced with a new UniqueIDGenerator id and written
        // back into props, so startSaContainer and later readers of the system property use the
        // same id for this run. Nothing in this class saves it to installed.properties, so a new
        // id is made on every start unless the file sets one.
        if (endpointId == null || endpointId.trim().equals("")) {
            endpointId = UniqueIDGenerator.getNextID();
            props.setProperty("install.server.endpointId", endpointId);
        }

        String keystorePath = props.getProperty("install.server.keystore");
        // Despite its name, this variable holds the decrypted keystore password. Both the cert
        // store and the socket factory use it.
        String keystorePasswordCrypt = CryptStringUtil.decrypt(props.getProperty("install.server.keystore.password"));
        // Boolean.valueOf gives false for a missing property, so mutual auth and the embedded
        // broker stay off unless their properties are set to true.
        boolean isMutualAuth = Boolean.valueOf(props.getProperty("install.server.jms.mutualAuth"));
        boolean startBroker = Boolean.valueOf(props.getProperty("install.server.startBroker"));
        // The embedded broker keeps the certificates agents present under mutual authentication,
        // for an admin to trust them into the server's keystore.
        X509CertStore certStore = startBroker ? new KeyStoreX509CertStore(new File(keystorePath), keystorePasswordCrypt) : null;
        // The cert store exists only with the embedded broker; otherwise the socket factory
        // receives null for it.
        SocketFactoryStrategy socketFactoryStrategy = new SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt,
                isMutualAuth, certStore);

        BrokerStrategy brokerStrategy;
        String brokerUrl;

        if (startBroker) {
            // start the embedded broker
            String brokerConfigUrl = props.getProperty("install.server.brokerConfigUrl",
                    "xbean:activemq.xml");
            brokerStrategy = new BrokerStrategyEmbedded(socketFactoryStrategy, brokerConfigUrl);
            // async=false jms.prefetchPolicy.all=100
            brokerUrl = "vm://server?async=false&jms.prefetchPolicy.all=100";
        }
        else {
            // just connect to the configured broker
            brokerStrategy = new BrokerStrategyNone();
            // brokerUrl is whatever the property holds, including null when it is unset.
            brokerUrl = props.getProperty("install.server.brokerUrl");
        }

        // create the JMS connection strategy
        this.jmsConnectionStrategy = new ConnectionStrategyJmsActiveMQ(socketFactoryStrategy, brokerStrategy, brokerUrl, endpointId);

        // start the broker connection strategy
        this.jmsConnectionStrategy.start();

        // These steps run after jmsConnectionStrategy.start because the listener is handed the
        // strategy's connection. The embedded BrokerService is registered under its class key in
        // ServiceRegistry.
        if (startBroker) {
            ServiceRegistry.getInstance().registerService(BrokerService.class, ((BrokerStrategyEmbedded) brokerStrategy).getBrokerService());
            // answers CertManagementService for the store
            new CertManagementListener(this.jmsConnectionStrategy.getConnection(), certStore);
        }
    }

    /**
     * Wires the server side of server-agent messaging: one JMS transport; file-backed dialogue,
     * inbound and outbound stores; a sender, registry and receiver that share them; and the
     * SaContainer that holds all of these.
     */
    private void startSaContainer(Properties props) throws Exception {
        String endpointId = props.getProperty("install.server.endpointId");

        SaTransportJms transport = new SaTransportJms(this.jmsConnectionStrategy, receiveTopicName, sendTopicName, endpointId);

        // The store directories default to paths under ../var/sa, relative to the working
        // directory. retryOnStart defaults to SA_RETRY_ON_START_DEFAULT and is true only when the
        // text reads true, ignoring case.
        File dialogueStoreDir = new File(props.getProperty("install.server.sa.dialogue.dir", "../var/sa/dialogue"));
        File inboundStoreDir = new File(props.getProperty("install.server.sa.inbound.dir", "../var/sa/inbound"));
        File outboundStoreDir = new File(props.getProperty("install.server.sa.outbound.dir", "../var/sa/outbound"));
        boolean retryOnStart = Boolean.valueOf(props.getProperty("install.server.sa.retryOnStart", SA_RETRY_ON_START_DEFAULT));

        // A caching store wraps the file dialogue store. The same dialogueStore instance goes to
        // the registry, the receiver and the container.
        SaDialogueStore dialogueStore = new CachingSaDialogueStore(new FileSaDialogueStore(dialogueStoreDir));
        SaMessageStore inboundStore = new FileSaMessageStore(inboundStoreDir);
        SaMessageStore outboundStore = new FileSaMessageStore(outboundStoreDir);

        // The sender owns the outbound store and the transport, and the registry and the receiver
        // both get this one sender.
        SaMessageSender messageSender = new DefaultSaMessageSender(outboundStore, transport, retryOnStart);

        SaAppRegistry appRegistry = new DefaultSaAppRegistry(dialogueStore, messageSender);

        SaMessageReceiver messageReceiver = new DefaultSaMessageReceiver(appRegistry, dialogueStore, messageSender,
                inboundStore, retryOnStart);

        this.saContainer = new SaContainer(appRegistry, dialogueStore, messageReceiver, messageSender, transport);

        // Each client app is added to the registry before saContainer.start and registered in
        // ServiceRegistry by instance. After start, each is also registered under its class key.
        AgentControlClient agentControlClient = new AgentControlClient();
        this.saContainer.getAppRegistry().addApp(agentControlClient);
        ServiceRegistry.getInstance().registerService(agentControlClient);

        PluginRuntimeClient pluginRuntimeClient = new PluginRuntimeClient();
        this.saContainer.getAppRegistry().addApp(pluginRuntimeClient);
        ServiceRegistry.getInstance().registerService(pluginRuntimeClient);

        SaPingClient pingClient = new SaPingClient();
        this.saContainer.getAppRegistry().addApp(pingClient);
        ServiceRegistry.getInstance().registerService(pingClient);

        this.saContainer.start();

        ServiceRegistry.getInstance().registerService(AgentControlClient.class, agentControlClient);
        ServiceRegistry.getInstance().registerService(PluginRuntimeClient.class, pluginRuntimeClient);
        ServiceRegistry.getInstance().registerService(SaPingClient.class, pingClient);
    }

    private void startNetworkRelayConnectors() throws Exception {
    }

    /**
     * Registers the repository named codestation from VFS_REPOSITORY_FILE with a non-copying
     * staging factory, then fetches that repository's FileStore and RepositoryFactory by the same
     * name, so the three name strings must match.
     */
    private void startVFS() throws Exception {
        log.info("Starting CodeStation ...");
        StagingDirectoryFactory stagingFactory =
            new NonCopyingStagingDirectoryFactory();

        VFSHelper helper = VFSHelper.getInstance();
        helper.registerVFSRepository(VFS_REPOSITORY_FILE,
                "codestation", stagingFactory, false);

        FileStore fileStore = helper.getFileStore("codestation");
        RepositoryFactory repositoryFactory = helper.getRepositoryFactory(
                "codestation");

        // The deletion listener is attached to the repository factory and given the same FileStore
        // fetched for this repository.
        repositoryFactory.addReferenceListener(new FileDeletionReferenceListener(
                fileStore));

        ServiceRegistry.getInstance().registerService(fileStore);
        ServiceRegistry.getInstance().registerService(repositoryFactory);

        StagingResource.startReaper();

        log.info("  done");
    }

    /**
     * Stop the server.
     */
    @Override
    public void shutdown() {
        // Most steps below sit in their own try block, so a failure is logged and the next step
        // still runs.
        log.warn("Shutting down server...");

        UnitOfWork uow = null;
        try {
            // A failed UnitOfWork creation is only logged. uow then stays null, so the final
            // commit and close are skipped while the rest of shutdown still runs.
            uow = UnitOfWork.createSystemUnitOfWork();
        }
        catch (PersistenceException e) {
            log.error("Error creating UnitOfWork for shutdown. Shutdown will not complete normally.", e);
        }

        try {
            try {
                // Removing the hook keeps it from running again at JVM exit. If the JVM is already
                // shutting down, removeShutdownHook throws IllegalStateException, which is
                // ignored.
                if (this.shutdownHook != null) {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                }
            }
            catch (IllegalStateException e) {
                // Shutdown already in progress
            }

            // The network goes down first. Agent online times are recorded while AgentManager
            // still lists the online endpoints, and before the SA container and the JMS connection
            // close.
            stopNetworkSystem();

            try {
                CertManagementService.stop();
            }
            catch (Throwable t) {
                log.error("Failure during CertManagementService shutdown", t);
            }

            // Looked up from the factory where start published it. It is null if start never
            // reached that step.
            BrokerInterface brokerInterface = BrokerInterfaceFactory.getBrokerInterface();
            if (brokerInterface != null) {
                try {
                    brokerInterface.stop();
                }
                catch (Throwable t) {
                    log.error("Failure during ActiveMQ broker shutdown", t);
                }
            }

            if (this.scheduler != null) {
                try {
                    this.scheduler.shutdown();
                }
                catch (Throwable t) {
                    log.error("Failure during Scheduler shutdown", t);
                }
            }

            try {
                BuildService.getInstance().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Build Service shutdown", t);
            }

            try {
                NotificationService.getInstance().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during NotificationService shutdown", t);
            }

            try {
                TimeoutService.getInstance().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during TimeoutService shutdown", t);
            }

            try {
                WorkflowService.getInstance().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during WorkflowService shutdown", t);
            }

            try {
                ((BasicLockManager) LockManagerService.getLockManager()).shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Lock Manager shutdown", t);
            }

            try {
                CodestationRepositoryLockManagerFactory.getLockManager().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during CodeStation Repository Lock Manager shutdown", t);
            }

            try {
                CodestationRepositoryLockManagerFactory.getAutoReleasePool().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during CodeStation Repository Lock Manager Auto Release Pool shutdown", t);
            }

            try {
                AuthTokenService.getInstance().stop();
            }
            catch (Throwable t) {
                log.error("Failure during AuthTokenService shutdown", t);
            }

            try {
                EmailService.stop();
            }
            catch (Throwable t) {
                log.error("Failure during EmailService shutdown", t);
            }

            try {
                if (XmppImService.getInstance() != null) {
                    // It's normal for this singleton not to have been started
                    // This check prevents it from starting up just to shut down
                    XmppImService.getInstance().stop();
                }
            }
            catch (Throwable t) {
                log.error("Failure stopping XMPP IM service", t);
            }


            RunnableExecutionService.getInstance().stop();

            super.shutdown();

            try {
                log.debug("Waiting for TimeoutService shutdown");
                // Waits for TimeoutService, asked to shut down earlier, to finish before the
                // database is committed and stopped.
                TimeoutService.getInstance().waitForShutdown();
            }
            catch (Throwable t) {
                log.error("Failure while waiting for TimeoutService shutdown", t);
            }

            // The final commit runs before stopDatabase, while the database is still up. Both are
            // skipped when start never started the database.
            if (this.databaseService != null) {
                if (uow != null) {
                    try {
                        uow.commit();
                    }
                    catch (Throwable t) {
                        log.error("Failure during final commit", t);
                    }
                }

                try {
                    this.databaseService.stopDatabase();
                }
                catch (Throwable t) {
                    log.error("Failure during DatabaseService shutdown", t);
                }
            }

            try {
                // The session factory is closed after the database has stopped. If start failed
                // before hibernateUtil was set, the resulting NullPointerException is caught and
                // logged like any other failure here.
                SessionFactory sessionFactory = hibernateUtil.getSessionFactory();
                if (sessionFactory != null) {
                    sessionFactory.close();
                }
            }
            catch (Throwable t) {
                log.error("Failure during Hibernate shutdown", t);
            }

            try {
                // CacheManager.getInstance creates the ehcache singleton if none exists yet;
                // shutting it down releases its caches.
                CacheManager.getInstance().shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during ehcache shutdown", t);
            }

            if (this.log4jFileWatcherThread != null) {
                this.log4jFileWatcherThread.interrupt();
            }

            log.info("Shutdown process complete");
        }
        finally {
            // The unit of work is closed even when a step above throws out of the try.
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Order matters here. Online times are written first, while AgentManager can still list the
     * online endpoints, and the agent manager itself is stopped last.
     */
    private void stopNetworkSystem() {
        // make sure that the agent online times are updated
        updateAgentOnlineTimes();

        stopNetworkRelayConnectors();
        stopSaContainer();
        stopAgentManager();
    }

    private void stopNetworkRelayConnectors() {
    }

    /**
     * The SA container stops before the JMS connection strategy it sends and receives through.
     * Each is skipped when start never created it, and a failure in one is logged without keeping
     * the other from stopping.
     */
    private void stopSaContainer() {
        if (this.saContainer != null) {
            log.info("Stopping server-agent communication system...");
            try {
                this.saContainer.stop();
                log.info("    server-agent communication system stopped");
            }
            catch (Exception e) {
                log.error("Stopping server-agent communication system", e);
            }
            log.info("    done");
        }

        if (this.jmsConnectionStrategy != null) {
            log.info("Stopping JMS broker connection...");
            try {
                this.jmsConnectionStrategy.stop();
                log.info("    JMS broker connection stopped");
            }
            catch (Exception e) {
                log.error("Stopping JMS broker connection", e);
            }
            log.info("    done");
        }
    }

    private void stopAgentManager() {
        // Skipped when AgentManager has no instance.
        if (AgentManager.getInstance() != null) {
            log.info("Stopping agent manager...");
            try {
                AgentManager.getInstance().shutdown();
                log.info("    agent manager stopped");
            }
            catch (Exception e) {
                log.error("Stopping agent manager", e);
            }
            log.info("    done");
        }
    }

    /**
     * Resolves to the parent of the working directory, the same base as the ../var and ../opt
     * paths used elsewhere in this class.
     */
    public File getAnthillHome() {
        return new File("..");
    }

    /**
     * plugin.dir is resolved through PropertyEvaluator, while the dashboard plugin content
     * directory is a fixed path relative to the working directory.
     */
    void configurePlugins() throws Exception {
        File pluginDir = getVarValueFile("server/plugin.dir");
        File dashboardPluginContentDir = new File("../opt/tomcat/webapps/ROOT/plugin-content");

        PluginConfiguration pluginConfig = PluginConfiguration.getInstance();
        pluginConfig.setHibernateUtil(hibernateUtil);
        pluginConfig.setPluginDir(pluginDir);
        pluginConfig.setDashboardPluginContentDir(dashboardPluginContentDir);

        // configure api check behavior
        Boolean ignoreAPIChanges = Boolean.valueOf(installedProps.getProperty("plugin.ignoreApiChanges", "false"));
        // plugin.ignoreApiChanges defaults to false; only the text true, in any case, turns it on.
        pluginConfig.setIgnoreAPIChanges(ignoreAPIChanges);
    }

    /**
     * Points the reporting configuration at the datasource bean named dataSource from
     * SpringSupport and at database-backed factories that all use that datasource.
     */
    void configureReporting() {
        UReportConfiguration uReportConfig = UReportConfiguration.getInstance();

        SpringSupport springSupport = SpringSupport.getInstance();
        DataSource dataSource = (DataSource) springSupport.getBean("dataSource");
        uReportConfig.setDataSource(dataSource);

        String dbType = System.getProperty("install.server.db.type");
        // DatabaseType.valueOf needs the exact enum constant name from install.server.db.type. An
        // unknown name throws IllegalArgumentException and a missing one throws
        // NullPointerException, and either aborts start through its catch block.
        DatabaseType databaseType = DatabaseType.valueOf(dbType);
        uReportConfig.setDatabaseType(databaseType);

        DimensionFactory dimensionFactory = new DatabaseDimensionFactory(dataSource, databaseType);
        uReportConfig.setDimensionFactory(dimensionFactory);

        // The fact creator and the fact table factory reuse the same dimensionFactory instance
        // that was set on the configuration.
        DatabaseFactCreator factCreator = new DatabaseFactCreator(dataSource, dimensionFactory);
        FactTableFactory factTableFactory = new DatabaseFactTableFactory(
                dataSource, dimensionFactory, factCreator, databaseType);
        uReportConfig.setFactTableFactory(factTableFactory);

        uReportConfig.setReportFactory(new DatabaseReportFactory());

        // Set the system team as the special system id
        uReportConfig.setSystemSecurityTeamId("00000000-0000-0000-0000-000000000200");
        // The system security team id set above is the same string that configureSecurity passes
        // to setSystemTeamId, so the two must be changed together.
        uReportConfig.setUserLookup(new UserLookupImpl());
        uReportConfig.setSessionLookup(new SecuritySessionLookup(hibernateUtil));

        com.torrotix.ubuild.services.event.EventService.getInstance()
                .registerEventListener(new ProcessReportingEventListener());
    }

    /**
     * Must run after start has stored this.eventService. Called earlier, the property
     * configuration would get a null event sender, and registerEventListener would throw
     * NullPointerException.
     */
    void configureProperties() {
        PropertyConfiguration propertyConfig = PropertyConfiguration.getInstance();
        PropertySessionLookup sessionLookup = new PropertySessionLookup(hibernateUtil);
        propertyConfig.setSessionLookup(sessionLookup);
        propertyConfig.setEventSender(this.eventService);
        this.eventService.registerEventListener(new PropDefDeletedListener());
    }

    void configureSecurityManager() throws Exception {
        log.debug("Starting Security Manager");
        // The new manager wraps whatever security manager is currently installed, which is null
        // when none was.
        System.setSecurityManager(new UBuildServerSecurityManager(System.getSecurityManager()));
    }

    /**
     * Depends on the unit of work opened in start, because BuiltInData works through Hibernate's
     * current session.
     */
    void configureSecurity() throws Exception {
        log.debug("Configuring Security");

        /* Configure Hibernate Security */
        HibernateSecurityConfig hibernateSecurityConfig = HibernateSecurityConfig.getInstance();
        // pass the session lookup to the HibernateSecurityConfig
        SecuritySessionLookup sessionLookup = new SecuritySessionLookup(hibernateUtil);
        hibernateSecurityConfig.setSessionLookup(sessionLookup);
        // Installs LoginConfiguration as the process-wide JAAS login configuration.
        Configuration.setConfiguration(new LoginConfiguration());
        log.info("Configured authentication realms in JAAS.");

        hibernateSecurityConfig.configureStandardFactories();
        // configure the access manager used for the REST API
        AccessManagerFactory.setAccessManager(new LocalAccessManager("APIAuthentication"));

        log.debug("Configuring Authentication Realms");

        Configuration.setConfiguration(new LoginConfiguration());

        // Configure the SecurityConfiguration
        SecurityConfiguration securityConfig = SecurityConfiguration.getInstance();

        // Setup the security admin action id
        securityConfig.setSecurityAdminActionName(UBuildAction.SECURITY_ADMIN.getName());
        // Security administration and team administration are tied to the names of the
        // SECURITY_ADMIN and TEAM_USER_MANAGE actions.
        securityConfig.setTeamAdminActionName(UBuildAction.TEAM_USER_MANAGE.getName());

        // Setup the system role id
        securityConfig.setSystemRoleId("00000000-0000-0000-0000-000000000100");

        // Setup the system team id
        securityConfig.setSystemTeamId("00000000-0000-0000-0000-000000000200");


        // Setup the user lookup class
        securityConfig.setUserLookup(new UserLookupImpl());

        // Add 'all' user so that it has all rights regardless of created objects
        securityConfig.addUserIdWithAllPermissions("00000000-0000-0000-0000-000000000002");

        // Don't allow certain objects to be deleted, such as users ids that system uses
        securityConfig.addNonDeletableId("00000000-0000-0000-0000-000000000002");
        // The non-deletable list includes the system role and team ids set above and the id that
        // was given all permissions.
        securityConfig.addNonDeletableId("00000000-0000-0000-0000-000000000003");
        securityConfig.addNonDeletableId("00000000-0000-0000-0000-000000000004");
        securityConfig.addNonDeletableId("00000000-0000-0000-0000-000000000200");
        securityConfig.addNonDeletableId("00000000-0000-0000-0000-000000000100");

        log.debug("Configuring fine grained security checks");
        // Configure fine grained security
        securityConfig.setFineGrainedSecurityChecks(new UBuildFineGrainedSecurityChecks());

        // On the first start, create the built-in users, security data and scripts
        new BuiltInData(hibernateUtil.getCurrentSession()).createIfAbsent();
    }

    /**
     * Decides whether to put the server under administrative lock from the license state, then
     * schedules a license check and registers a committer listener. The conditions are tested in
     * order, and the first match wins.
     */
    void configureLicensing(ServerSettings settings) throws PersistenceException {
        System.out.println("Connecting to the RCL server...");
        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        RCLManager manager = RCLManager.getInstance();

        // Need to verify that the number of licenses aren't exceeded
        boolean setAdminLock = false;

        String rclLicensePath = settings.getRclLicensePath();
        // The branch order decides the outcome: a license path of #DEV_MODE# skips every license
        // check, even after the evaluation period is over. Eval mode is only considered when the
        // path is something else.
        if (StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {
            System.out.println("RCL connection information set to dev mode. Server started without the license server.");
        }
        else if (licenseService.isInEvalMode()) {
            System.out.println("No RCL connection information found. Server started without the license server.");
        }
        else if (licenseService.isEvalPeriodExceeded()) {
            // An exceeded evaluation period locks the server without contacting the license
            // server.
            setAdminLock = true;
        }
        else {
            LicenseStatus status = new LicenseStatus();

            // Initialize the system
            manager.connect(status);

            // When connect leaves the status not OK, no lock is set and startup continues.
            if (status.isOK()) {
                System.out.println("Successfully connected to the RCL server.");

                // make sure the committer number is up to date before we look
                RepositoryUsersService.getInstance().resetCommitterLicenses();

                LicenseControl licenseControl = manager.getLicenseControl(rclLicensePath);

                // Seats are counted after resetCommitterLicenses has refreshed them. For example,
                // 12 committers holding seats against 10 committer licenses locks the server only
                // once the grace period is exceeded; with 10 or fewer, nothing happens.
                int committersHoldingSeats = RepositoryUsersService.getInstance().getCommittersHoldingSeats().size();
                int availableLicenses = manager.getAvailableLicenses(UCBLicenseType.COMMITTER.getFeatureString(),
                    licenseControl);

                // Too many committers -> put the server under the administrative lock
                // once the grace period is exceeded
                if (committersHoldingSeats > availableLicenses) {
                    if (licenseService.isGracePeriodExceeded()) {
                        setAdminLock = true;
                    }
                }
            }
        }

        // The lock flag is saved at once by committing the current unit of work, the one start
        // opened.
        if (setAdminLock) {
            settings.setServerInAdministrativeLock(true);

            UnitOfWork.getCurrent().commit();
        }

        // The first check runs one minute from now.
        Calendar cal = Calendar.getInstance();

        // Set it for 1 min from start
        cal.add(Calendar.MINUTE, 1);

        // Set up a timed task that checks for checked out licenses, checks license timeouts,
        // and updates committers array
        Scheduler scheduler = Scheduler.getInstance();

        try {
            log.debug("Scheduling a license check to run " + cal.getTime().toString());

            // Any earlier one-time event named License Check is removed first, so only the one
            // added next remains under that name.
            scheduler.removeOneTimeEvent("License Check");

            scheduler.addOneTimeEvent("License Check", new DailyLicenseCheck(), cal.getTime());
        }
        catch (UBuildException e) {
            // A scheduling failure becomes a RuntimeException, which start's catch for Exception
            // also handles.
            throw new RuntimeException("Unable to schedule the initial license check.", e);
        }

        com.torrotix.ubuild.services.event.EventService.getInstance()
                .registerEventListener(new RepositoryCommittersAddedEventListener());
    }

    /**
     * The PluginLoader is registered whether or not anything is staged. Zip files in the stage
     * subdirectory of the plugin directory are loaded one at a time, each with its own commit.
     */
    void loadStagedPlugins() throws PersistenceException {
        PluginLoader pluginLoader = new PluginLoader(PluginConfiguration.getInstance());
        ServiceRegistry.getInstance().registerService(pluginLoader);
        File pluginDir = getVarValueFile("server/plugin.dir");
        File pluginStageDir = new File(pluginDir, "stage");

        if (pluginStageDir.isDirectory()) {
            // Work already done in the unit of work is committed first, so cancelling a failed
            // plugin below does not discard it.
            UnitOfWork.getCurrent().commit();
            // Only files that pass the zip extension filter are loaded. Afterwards the whole stage
            // directory is deleted, whether or not each plugin loaded, and a failed delete is
            // ignored.
            File[] plugins = pluginStageDir.listFiles(new FileExtensionFilter("zip"));
            for (File stagePluginFile : plugins) {
                try {
                    log.info("Loading staged plugin " + stagePluginFile.getAbsolutePath());

                    Plugin plugin = pluginLoader.loadPlugin(stagePluginFile);
                    PluginUtils.getInstance().copyPluginTranslationFiles(plugin);
                    UnitOfWork.getCurrent().commit();

                    log.info("Loaded plugin " + plugin.getName() + " with version " + plugin.getReleaseVersion());
                } catch (Exception e) {
                    // A failed plugin is logged and its partial work cancelled, and the loop
                    // continues with the next file.
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
            }
            try {
                IO.delete(pluginStageDir);
            } catch (IOException e) {
                // Ignore failure to delete the stage directory
            }
        }
        // Commits once more, whether or not a stage directory existed.
        UnitOfWork.getCurrent().commit();
    }

    /**
     * Resolves a variable name such as server/plugin.dir through PropertyEvaluator and wraps the
     * result in a File, without checking that it exists.
     */
    File getVarValueFile(String varName) {
        return new File(PropertyEvaluator.resolve(varName));
    }

    /**
     * FileOutputStream creates or truncates install.server.lck in the working directory. tryLock
     * returns null without blocking when another process holds the lock, which makes this return
     * false. The channel stays open, so a granted lock is held for the life of the process. An
     * IOException is logged and also gives false.
     */
    private boolean acquireServerExclusivityLock() {
        try {
            FileOutputStream lockFile = new FileOutputStream(SERVER_LOCK_FILE);
            FileChannel channel = lockFile.getChannel();
            serverExclusivityLock = channel.tryLock();
        } catch (IOException e) {
            log.error("Unable to acquire server exclusivity lock due to exception", e);
        }
        return ( serverExclusivityLock != null );
    }

    /**
     * Every agent listed as online gets the same timestamp, taken once before the loop, and all
     * changes are committed together. Any failure, for one agent or for the commit, is logged and
     * skips the rest.
     */
    private void updateAgentOnlineTimes() {
        try {
            long lastOnlineTime = System.currentTimeMillis();
            for (String endpointId : AgentManager.getInstance().getOnlineEndpointArray()) {
                Agent agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);
                agent.setLastOnlineTime(lastOnlineTime);
            }
            UnitOfWork.getCurrent().commit();
        }
        catch (Exception e) {
            log.error("Error recording agent last online times.", e);
        }
    }

}
