/*
 * Starts and runs an agent process. run hands off to a thread in a logging thread group, which
 * sets up Log4j, optionally FIPS mode, reads the installed properties, takes an exclusive file
 * lock and calls startAgent. startAgent applies upgrades, fills in a missing ID and name, encrypts
 * stored secrets, installs the AES string-encryption key and copies every property into system
 * properties. Only after that copy does it build the HTTP client, keystore and plugin runtime,
 * because they read those system properties. It then starts either the comm2017 websocket client
 * or the JMS messaging container and polls for a shutdown file. The AgentControl methods hand
 * shutdown, restart and upgrade to the shared launcher.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectoryImpl;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.ProxyAddress;
import com.torrotix.air.agent.comm.PublicKeyPinDirectory;
import com.torrotix.air.agent.comm.ServerConnectionInfo;
import com.torrotix.air.agent.keystore.AgentKeystoreHandler;
import com.torrotix.air.agent.keystore.EncryptionKeyStoreHandler;
import com.torrotix.air.agent.upgrade.PluginRemovalUpgrade;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControl;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlServer;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.apps.agentcontrol.DelayedAgentControlWrapper;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollectorImpl;
import com.torrotix.air.devilfish.apps.ping.SaPingServer;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactoryImpl;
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
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.devilfish.jms.FailoverHandler;
import com.torrotix.air.devilfish.jms.JmsAgentQueueSaTransport;
import com.torrotix.air.devilfish.jms.JmsBridgeUtilConfig;
import com.torrotix.air.devilfish.jms.SaTransportJms;
import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorAgent;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStorePropertiesFile;
import com.torrotix.air.devilfish.jms.secure.StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.registration.AgentRegistrationClient;
import com.torrotix.air.devilfish.jms.secure.registration.AgentRegistrationProtocol;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.air.devilfish.log.LogHandlerHttp;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategy;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.FetcherHttp;
import com.torrotix.air.plugin_command.runtime.PluginJavaOpts;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.air.securedata.crypto.DefaultCryptoEngine;
import com.torrotix.air.zos.CheckRDT;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.integration.origami.commons.util.SortedProperties;
import com.torrotix.integration.origami.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.integration.origami.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.integration.origami.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.format.JreHomeValidationRule;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.logging.LogManager;

import javax.crypto.SecretKey;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

/**
 * This is the main class for a worker.
 */
public class AgentWorker implements AgentConstants, AgentControl, Worker {
    /**
     * The agent logger.
     */
    private static final Logger log = Logger.getLogger(AgentWorker.class);
    
    /*
     * Encryption Keystore keys
     */
    private static final String ENCRYPTION_KEYSTORE_ALIAS = "encryption.keystore.alias";
    /**
     * Key of the encryption keystore password property. startAgent rewrites its value in encrypted
     * form before initializeEncryptionKey decrypts it to open the keystore.
     */
    private static final String ENCRYPTION_KEYSTORE_PWD =  "encryption.keystore.password";
    /**
     * Key of the encryption keystore path property. initializeEncryptionKey fills in a relative
     * default when it is absent.
     */
    private static final String ENCRYPTION_KEYSTORE_FILEPATH = "encryption.keystore";
    /**
     * Cipher transformation given to Crypt1Alg: AES in CBC mode with PKCS#5 padding, used with the
     * secret keys loaded from the encryption keystore.
     */
    private static final String ENCRYPTION_ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /**
     * installed properties helper
     */
    private final InstalledPropertiesHelper propertiesHelper;
    
    /*
     * Watches the Log4j file for changes
     */
    private static Thread log4jFileWatcherThread = null;

    /**
     * The JMS connection from the connection strategy
     */
    private ConnectionStrategy connector;

    /**
     * LoggingThreadGroup
     */
    static final class LoggingThreadGroup extends ThreadGroup {
        /**
         * Threads created in this group inherit the group's uncaughtException, so run places the
         * worker thread here.
         */
        public LoggingThreadGroup() {
            super("AgentWorker");
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A throwable that escapes a thread of this group is logged at fatal level with its
            // stack trace, instead of the default print to standard error; the thread still ends.
            log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }

    /**
     * Requires log4j.properties on the class path. If it is missing, getResource returns null and
     * the getFile call throws, which execute catches and logs.
     */
    protected static void configureLogging() {
        URL log4jURL = AgentWorker.class.getClassLoader().getResource("log4j.properties");
        // Quiet mode silences Log4j's own internal status messages, so only the agent's configured
        // output appears.
        LogLog.setQuietMode(true);
        LogLog.setInternalDebugging(false);
        // The watcher rechecks the file every 60 * 1000 ms, which is 60 seconds, so logging edits
        // take effect without a restart.
        Log4jFileWatcher log4jFileWatcher = new Log4jFileWatcher(new File(log4jURL.getFile()), 60 * 1000);
        // Applies the configuration once on this thread, so logging is in effect before the first
        // log call below rather than only after the watcher's first pass.
        log4jFileWatcher.update();
        log4jFileWatcherThread = new Thread(log4jFileWatcher, "Log4j File Watcher");
        // A daemon thread does not keep the JVM alive on its own; shutdown also interrupts it
        // through the static field.
        log4jFileWatcherThread.setDaemon(true);
        log4jFileWatcherThread.start();

        // Resetting the java.util.logging manager removes all of its handlers, so libraries using
        // that API no longer print through its default console handler.
        LogManager.getLogManager().reset();
    }

    /**
     * The lock held on the agent lock file
     */
    private FileLock lock = null;
    
    /**
     * Default constructor.
     * @see AgentWorker#AgentWorker(InstalledPropertiesHelper)
     */
    public AgentWorker() {
        // Uses a freshly created helper; the other constructor lets a caller supply its own.
        this.propertiesHelper = new InstalledPropertiesHelper();
    }
    
    /**
     * Create an Agent Worker with a given InstalledPropertiesHelper. (Facilitates dependency injection)
     * @param propertiesHelper
     */
    public AgentWorker(InstalledPropertiesHelper propertiesHelper) {
        this.propertiesHelper = propertiesHelper;
    }

    /**
     * Arguments are accepted for the Worker contract but ignored.
     */
    public void setArguments(List<String> arguments) {
    }

    /**
     * Run the agent
     */
    public void run() {
        // Returns immediately. All startup work runs on this new thread, and any uncaught
        // throwable reaches the group's fatal log.
        new Thread(new LoggingThreadGroup(), "AgentWorkerThread") {
            @Override
            public void run() {
                AgentWorker.this.execute();
            }
        }.start();
    }

    @Override
    public String getVersion() {
        return AgentVersion.getInstance().getVersion();
    }

    @Override
    public void shutdown() {
        log.info("Initiating shutdown");
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        // The watcher thread is static and is only set once configureLogging has run, hence the
        // null check.
        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }
        // The launcher performs the actual process shutdown; this method only logs and stops the
        // watcher.
        WorkerImplLauncher.getInstance().shutdown();
    }

    @Override
    public void restart() {
        log.info("Initiating restart");
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        // Unlike shutdown, the log4j watcher thread is not interrupted here before handing off to
        // the launcher.
        WorkerImplLauncher.getInstance().restart();
    }
    
    @Override
    public void upgrade() {
        log.info("Initiating upgrade");
        // The installed java.home is read fresh from disk and validated first. If it is invalid,
        // the upgrade is abandoned with only a log entry and no exception.
        if(!jreSettingsAreSaneForUpgrade()) {
            log.error("An upgrade was attempted, but JRE settings were found to be inappropriate, and the upgrade will not continue. Ensure the agent is properly configured and try again.");
            return;
        }
        WorkerImplLauncher.getInstance().upgrade();
    }

    /**
     * Executes the agent.
     */
    private void execute() {
        // Every throwable, including errors from logging setup, is caught at the end and logged,
        // so the worker thread never dies through the group handler from here.
        try {
            configureLogging();

            // if in FIPS mode, enable it
            if (FIPSHelper.isFipsRequested()) {
                // FIPS mode is switched on before the properties are read and before any password
                // is encrypted or decrypted in startAgent.
                FIPSHelper.enableFips();
                log.info("*********************************");
                log.info("FIPS 140-2 Compliant Mode Enabled");
                log.info("*********************************");
            }

            // This one properties object is passed through startAgent, which mutates it and writes
            // it back to disk several times.
            SortedProperties props = propertiesHelper.readProperties();
            // The lock is kept in a field for the process lifetime; its output stream stays open,
            // since closing it would release the lock.
            lock = acquireAgentExclusivityLock(props);

            // Null when another process already holds the lock or when opening the lock file
            // failed with an IOException.
            if (lock == null) {
                log.error("The agent is already running");
                shutdown();
            }
            else {
                startAgent(props);
            }
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
        }
    }

    /**
     * Only logs; the three values are looked up with the locked/ prefix, and a missing one prints
     * as null.
     */
    private void logDiagnosticInfo(Properties props) {
        log.info("Agent Version: " + AgentVersion.getInstance().getVersion());
        log.info("Agent Home: " + props.getProperty("locked/agent.home"));
        log.info("Agent ID: " + props.getProperty("locked/agent.id"));
        log.info("Agent Broker URL: " + props.getProperty("locked/agent.brokerUrl"));

        DiagnosticLoggingUtil.logOS();
        DiagnosticLoggingUtil.logJava();
        DiagnosticLoggingUtil.logWorkingDirectory();
        DiagnosticLoggingUtil.logNetworkInfo();
        DiagnosticLoggingUtil.logAvailableProcessors();
        DiagnosticLoggingUtil.logJVMMemoryUsage();
    }

    /**
     * Any throwable in here ends with System.exit, so a failure at any step stops the whole JVM
     * instead of returning to execute.
     */
    protected void startAgent(SortedProperties props) throws Exception {
        try {
            logDiagnosticInfo(props);
            String agentVersion = null;
            try {
                // A failure to read either version is downgraded to a warning, and the text
                // unknown is handed to the upgrader instead.
                agentVersion = AgentVersion.getInstance().getVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent version!", t);
                agentVersion = "unknown";
            }
            String binaryVersion = null;
            try {
                binaryVersion = AgentVersion.getInstance().getBinaryVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent binary version! Skipping upgrade attempt", t);
                binaryVersion = "unknown";
            }
            log.info("Starting agent with configuration version " + agentVersion);
            log.info("Starting agent with binary version " + binaryVersion);
            
            // Run any agent upgrades, if necessary
            AgentUpgrader upgrader = setupAgentUpgrader(props, agentVersion, binaryVersion);
            // A true result asks the launcher to restart, but this method still carries on with
            // the remaining startup steps below.
            boolean restart = upgrader.upgrade();
            if (restart) {
                restart();
            }
            else {
                agentVersion = AgentVersion.getInstance().getVersion();
            }
            String agentId = props.getProperty("locked/agent.id");
            // Blank covers null, empty and whitespace-only values. A generated ID is written to
            // disk at once, so later starts reuse it.
            if (StringUtils.isBlank(agentId)) {
                agentId = UniqueIDGenerator.getNextID();
                props.setProperty("locked/agent.id", agentId);
                propertiesHelper.storeProperties(props);
            }

            // name the agent if it doesn't have a name
            String agentName = props.getProperty("locked/agent.name");
            // The generated name is stored immediately, like the ID, so it stays stable across
            // restarts even if the host name later changes.
            if (StringUtils.isBlank(agentName)) {
                agentName = generateAgentName(props);
                props.setProperty("locked/agent.name", agentName);
                propertiesHelper.storeProperties(props);
            }
            
            try {
                // convert the installed keystore password to encrypted format if necessary
                String keystorePasswordProp = props.getProperty("locked/agent.keystore.pwd");
                // Only a plaintext password is rewritten. An already encrypted value is left as
                // is, so repeated starts never encrypt twice.
                if (keystorePasswordProp != null && !CryptStringUtil.isEncrypted(keystorePasswordProp)) {
                    // store the encrypted version of the password into the properties file
                    props.setProperty("locked/agent.keystore.pwd", 
                            CryptStringUtil.encrypt(keystorePasswordProp));
                    propertiesHelper.storeProperties(props);
                }
                
                /*
                 * Ensure the encryption key store password is encrypted too
                 */
                String encryptionPasswordProp = props.getProperty(ENCRYPTION_KEYSTORE_PWD);
                // When the property is absent, a fixed built-in password is used; it is then
                // stored encrypted in the same way as a configured one.
                if (encryptionPasswordProp == null) {
                    // fall back to the default encryption keystore password
                    encryptionPasswordProp = "changeit";
                }
                // These encrypt calls run before initializeEncryptionKey replaces the default
                // algorithm, so they use the earlier default. The encryption keystore password
                // must be readable before the AES key it protects has been loaded.
                if (!CryptStringUtil.isEncrypted(encryptionPasswordProp)) {
                    props.setProperty(ENCRYPTION_KEYSTORE_PWD, CryptStringUtil.encrypt(encryptionPasswordProp));
                }
                
            }
            catch (GeneralSecurityException e) {
                // A failure only logs a warning. Startup continues, and whichever values were not
                // yet rewritten stay in plaintext.
                log.warn("Exception trying to encrypt the keystore password", e);
            }
            
            /*
             * Ensure the server key is encrypted
             */
            try {
            	String zosServerTokenProp = props.getProperty("server.token");

            	// The token is encrypted only when present and not blank; an already encrypted
            	// token is left unchanged.
            	if (!StringUtils.isBlank(zosServerTokenProp) && !CryptStringUtil.isEncrypted(zosServerTokenProp)) {
            		props.setProperty("server.token", CryptStringUtil.encrypt(zosServerTokenProp));
            	}
            }
            catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the server token", e);
            }
            
            /*
             * Create the encryption key to use for end-to-end encryption
             */
            initializeEncryptionKey(props);
            
            // write the encrypted values to disk
            propertiesHelper.storeProperties(props);

            String agentHomeStr = props.getProperty("locked/agent.home");
            File agentHomeDir = new File(agentHomeStr);

            // copy the properties to system properties so other
            // classes may easily access them
            boolean isBehindProxy = false;

            // Every entry, including those with the locked/ prefix, becomes a string system
            // property. Later System.getProperty lookups such as plugin.javaopts.file,
            // http.proxyHost and verify.server.identity see these values.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());

                System.setProperty(key, value);

                // Proxy properties are mapped only for the legacy transport. With comm2017 the
                // proxies come from the experimental.comm2017.agent.proxy.address property
                // instead.
                if (!isComm2017Enabled(props)) {
                    /*
                     * Proxy settings used by the HTTP client
                     */
                    if ("locked/agent.http.proxy.host".equals(key)) {
                        // http.proxyHost and http.proxyPort are the JDK proxy properties that
                        // createHttpClient reads back below.
                        System.setProperty("http.proxyHost", value);
                        // isBehindProxy turns true only for a host that is non-blank after
                        // trimming; a value of spaces sets http.proxyHost but leaves the flag
                        // false.
                        if (value.trim().length() > 0) {
                            isBehindProxy = true;
                        }
                    }
                    else if ("locked/agent.http.proxy.port".equals(key)) {
                        System.setProperty("http.proxyPort", value);
                    }
                }
            }
            
            // Check if the agent is running in RD&T zDT environment.
            if (System.getProperty("os.name").equals("z/OS")) {
                // AGENT_BIN_HOME wins when set and non-blank, otherwise AGENT_HOME is used;
                // setupAgentUpgrader applies the same rule.
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                if (agentBinHome == null || agentBinHome.trim().equals("")) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                File agentBinHomeDir = new File(agentBinHome);
                // The leading separator does not make the child absolute here, because File(File,
                // String) resolves it under agentBinHomeDir.
                File checkRdtPath = new File(agentBinHomeDir, "/native/CheckRDT.exe"); 
                CheckRDT rdtCheck = new CheckRDT(checkRdtPath.getCanonicalPath());
                if (rdtCheck.isRdtEnvironment()) {
                    // Sets a system property marking this environment, for other code that reads
                    // os.isRDT.
                    System.setProperty("os.isRDT", "true");
                    log.info("Agent is running in RD&T or zDT environment.");
                }
            }
            
            // Check if we should check certificates while making REST calls via the
            // Apache HTTP client
            String verifyServerIdentityString = System.getenv().get("UC_TLS_VERIFY_CERTS");
            // Only a value of true, in any case, sets the property; TRUE verifies while yes does
            // not. A property of the same name copied from props above would already be set.
            if (Boolean.parseBoolean(verifyServerIdentityString)) {
                System.setProperty("verify.server.identity", verifyServerIdentityString);
            }

            // Must run after the proxy and verify.server.identity system properties are set above,
            // because createHttpClient reads them.
            HttpClient httpClient = createHttpClient(props);
            
            /*
             * Set up the agent key store
             */
            String keystorePath = props.getProperty("locked/agent.keystore");
            String keystorePasswordCrypt =  props.getProperty("locked/agent.keystore.pwd");
            // The stored password is encrypted at this point, so it is decrypted before the
            // keystore handler opens the file.
            AgentKeystoreHandler handler = new AgentKeystoreHandler(keystorePath, CryptStringUtil.decrypt(keystorePasswordCrypt));
            handler.setupKeyStore();

            /*
             * Check for existence of plugin storage dir. Create it if it does not exist.
             */
            File pluginStorageDir = new File(agentHomeDir, "var/plugins");
            // The var/plugins folder under the agent home is created on demand. A failure is only
            // logged, and startup continues.
            if (!pluginStorageDir.exists()) {
                boolean pluginDirCreated = pluginStorageDir.mkdirs();
                if (!pluginDirCreated) {
                    log.error("The agent's plugin directory could not be created. This could cause issues when trying to add or use plugins with the agent.");
                }
            }
            
            String systemEncoding = props.getProperty("system.default.encoding", "UTF-8");
            // An unknown encoding name makes Charset.forName throw, which reaches the catch below
            // and exits the process.
            ShellHelper.setInstance(new ShellHelper(Charset.forName(systemEncoding)));
            AutomationPluginRuntimeMarshallEngine engine = AutomationPluginRuntimeMarshallEngine.getInstance();
            
            String fetcherServerHeaderName = null;
            // Boolean.valueOf is true only for true in any case, so any other value such as yes
            // disables the check and leaves the header name null.
            boolean enableServerReached = Boolean.valueOf(props.getProperty("plugin.enable.server.reached.check", "true"));
            if (enableServerReached) {
                fetcherServerHeaderName = "X-UCD-Server-Contacted";
            }
            
            FetcherHttp fetcher = new FetcherHttp(pluginStorageDir, httpClient, fetcherServerHeaderName);
            // plugin.javaopts.file may come from the properties copied above; it is resolved under
            // the agent home, with /conf/plugin-javaopts.conf as the default.
            File javaOptsFile = new File(agentHomeDir, System.getProperty("plugin.javaopts.file", "/conf/plugin-javaopts.conf"));
            AutomationPluginRuntime runtime = new AutomationPluginRuntime(fetcher, engine,
                new PluginJavaOpts(javaOptsFile));
            runtime.setDisplayDetailsInOutput(true);
            
            String systemTemp = System.getProperty("java.io.tmpdir");
            File tempDir = new File(systemTemp);
            // java.io.tmpdir is created if missing. A failure is logged and startup continues.
            if (!tempDir.exists()) {
                boolean created = tempDir.mkdirs();
                if (!created) {
                    log.error("The agent's temp directory could not be created. This could cause issues when the agent for running jobs/steps.");
                }
            }
            
            // The same flag that skipped the proxy mapping above selects which transport stack is
            // started.
            if (isComm2017Enabled(props)) {
                startComm2017(props, agentName, agentId, this, keystorePath, keystorePasswordCrypt, runtime, httpClient);
            }
            else {
                startLegacyAgentCommunication(props, agentId, httpClient, agentHomeDir, isBehindProxy, keystorePath,
                        keystorePasswordCrypt, agentHomeStr, agentName, this, runtime);
            }

            log.info("Agent started");
            
            // wait until the shutdown file appears
            File shutdownFile = new File("shutdownFile");
            // A leftover file from an earlier run is deleted first, otherwise the wait loop below
            // would end at once.
            if (shutdownFile.exists()) {
                shutdownFile.delete();
            }
            // The file is resolved against the working directory and checked every three seconds.
            // When it appears, the method returns normally without calling System.exit.
            while (!shutdownFile.exists()) {
                Thread.sleep(3000);
           }
        }
        catch (Throwable t) {
            try {
			    // Logging is wrapped in its own try, so the finally still exits even if logging
			    // itself throws.
			    log.error(t, t);
            }
            catch (Throwable t2) {
                // logging failed; exit regardless
            }
            finally {
                // Exits with the forced-shutdown code whether or not the error could be logged.
                System.exit(ShutdownReason.WORKER_FORCED_SHUTDOWN.getCode());
            }
        }
    }

    private AgentUpgrader setupAgentUpgrader(SortedProperties props, String agentVersion, String binaryVersion) {
        // Upgrades are added in order: plugin removal first, then two worker-argument property
        // upgrades that run only on Windows.
        AgentUpgrader upgrader = new AgentUpgrader(agentVersion, binaryVersion, props, AgentVersion.getInstance());

        // Same bin-home fallback as in startAgent: AGENT_BIN_HOME when set and non-blank, else
        // AGENT_HOME.
        String agentBinHome = System.getenv("AGENT_BIN_HOME");
        if (agentBinHome == null || agentBinHome.trim().equals("")) {
            agentBinHome = System.getenv("AGENT_HOME");
        }
        
        upgrader.addUpgrade(new PluginRemovalUpgrade());
        
        // Windows-style separators are used because both upgrades are Windows-only. For a bin home
        // H on an amd64 JVM this yields H\native\x64\WinAPI.dll.
        String archPropUpgradeString = agentBinHome + "\\native\\" + systemArchitecture() + "\\WinAPI.dll"; 
        // Worker arg upgrades for Windows key.
        upgrader.addUpgrade(new WindowsOnlyUpgrade(new WorkerArgsSystemPropertyUpgrade(
                "com.torrotix.winapi.WinAPI.dllPath", 
                archPropUpgradeString, true)));
        
        // Sets the worker argument property for the impersonation helper to H\Impersonater.exe
        // under bin home H; the true argument is passed just as for the DLL path.
        upgrader.addUpgrade(new WindowsOnlyUpgrade(new WorkerArgsSystemPropertyUpgrade(
                "com.torrotix.shell.impersonation.windows.Impersonater", 
                agentBinHome + "\\Impersonater.exe", true)));
        return upgrader;
    }
    
    /**
     * Checks the system architecture of where the agent is running through
     * the os.arch system property.  The correct Windows native files are 
     * in locations located by "x86" and "x64".
     * @return (String) system architecture directory to use in setupAgentUpgrader
     */
    String systemArchitecture() {
        String systemArch = "x86";
        // Only the exact value amd64 selects x64; every other os.arch value falls back to x86.
        if (System.getProperty("os.arch").equals("amd64")) {
            systemArch = "x64";
        }
        return systemArch;
    }

    /**
     * Acquire a lock on the agent lock file to prevent the agent from running twice.
     *
     * @param props the agent properties
     */
    protected FileLock acquireAgentExclusivityLock(Properties props) {
        File lockFile = null;
        FileLock agentExclusivityLock = null;
        FileOutputStream outputStream = null;
        try {
            // The lock file name comes from agent.sa.lockFile, defaulting to agent.lck, relative
            // to the working directory. Opening it creates or truncates the file.
            lockFile = new File(props.getProperty("agent.sa.lockFile", "agent.lck"));
            outputStream = new FileOutputStream(lockFile);
            FileChannel fileChannel = outputStream.getChannel();
            // tryLock does not block. It returns null when another process already holds a lock on
            // the file.
            agentExclusivityLock = fileChannel.tryLock();
        }
        catch (IOException e) {
            log.error("Unable to acquire agent exclusivity lock file '"+lockFile+"'. " +
                    "This can be caused if the lock file is on NFS.", e);
        }
        finally {
            // The stream is closed only when no lock was obtained. On success it must stay open,
            // because closing the channel would release the lock.
            if (agentExclusivityLock == null && outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ignore) {
                    // nothing more to do
                }
            }
        }
        return agentExclusivityLock;
    }
    
    /**
     * Reads the properties from disk instead of the in-memory copy, so edits made since startup
     * are checked.
     */
    protected boolean jreSettingsAreSaneForUpgrade() {
        ValidationRules jreValidation = new ValidationRules();
        jreValidation.addRule(new JreHomeValidationRule());
        try {
            // read the installed java.home from the on-disk properties file
            Properties freshlyLoadedProperties = propertiesHelper.readProperties();
            // The empty default signals that no matching property exists, and the check below
            // tests exactly that.
            String javaHome = getJavaHome(freshlyLoadedProperties, "");
            if(javaHome.isEmpty()) {
                log.warn("Could not determine the installed java.home property");
                return false;
            }
            // Throws ValidationException when the path is not a usable JRE home, which maps to
            // false below.
            jreValidation.validate(javaHome);
            return true;  
        } catch (IOException e) {
            log.warn("Unable to load agent properties for JRE validation");
            return false;
        } catch (ValidationException e) {
            log.warn("The java.home property value points to an invalid JRE location");
            return false;
        }
    }

    private String getJavaHome(Properties properties, String defaultResult) {
        // Matches any key ending in /java.home, such as locked/java.home, but not a bare
        // java.home. Names come from a set, so with several matches the returned one is not fixed.
        for(String propName : properties.stringPropertyNames()) {
            if (propName.endsWith("/java.home")) {
                return properties.getProperty(propName);
            }
        }
        return defaultResult;
    }

    private String generateAgentName(SortedProperties props) throws IOException {
        InetAddress address = InetAddress.getLocalHost();
        String host = address.getHostName();
        String canonicalHost = address.getCanonicalHostName();
        String path = props.getProperty("locked/agent.home");
        
        // necessary for some environments where name can't be found, but ip can
        if (canonicalHost.equals(address.getHostAddress())) {
            canonicalHost = host;
        }

        String agentName = null;

        String scheme = props.getProperty("locked/agent.name.scheme", "canonical-host-path");
        // Trimming makes " host " match host. A blank value becomes null and falls through to the
        // default branch.
        scheme = StringUtils.trimToNull(scheme);
        if ("host".equals(scheme)) {
            agentName = host;
        }
        else if ("host-path".equals(scheme)) {
            agentName = host + ":" + path;
        }
        else if ("canonical-host".equals(scheme)) {
            agentName = canonicalHost;
        }
        else {
            // if unknown scheme, then default
            agentName = canonicalHost + ":" + path;
        }
        
        // Names longer than 255 characters are cut to their first 255; a 300-character name loses
        // its last 45.
        if (agentName.length() > 255) {
            agentName = agentName.substring(0, 255);
        }
        
        return agentName;
    }
    
    private HttpClient createHttpClient(SortedProperties props) {
        HttpClientBuilder builder = new HttpClientBuilder();

        // In legacy mode the proxy comes from the JDK properties copied in startAgent. With
        // comm2017 the builder gets no proxy here, and a proxy status listener deals with this
        // client later.
        if (!isComm2017Enabled(props)) {
            String httpProxyHost = System.getProperty("http.proxyHost");
            String httpProxyPortStr = System.getProperty("http.proxyPort");
            int httpProxyPort = 0;
            if (StringUtils.isNotBlank(httpProxyPortStr)) {
                // A blank port leaves 0. A non-numeric port throws NumberFormatException, which
                // ends startup through the catch in startAgent.
                httpProxyPort = Integer.parseInt(httpProxyPortStr);
            } 

            builder.setProxyHost(httpProxyHost);
            builder.setProxyPort(httpProxyPort);
        }
        
        boolean verifyServerIdentity = isVerifyServerIdentityEnabled();
        // Certificates are checked only when verify.server.identity is true; otherwise the client
        // trusts every server certificate.
        builder.setTrustAllCerts(!verifyServerIdentity);
        
        return builder.buildClient();
    }

    protected void initializeEncryptionKey(SortedProperties props) throws GeneralSecurityException, IOException {
        String keyAlias = props.getProperty(ENCRYPTION_KEYSTORE_ALIAS);
        if (keyAlias == null) {
            // A new alias is aes128key plus four random lowercase letters, for example
            // aes128keyabcd. It is only put into props here, and the caller writes it to disk.
            keyAlias = "aes128key" + RandomStringUtils.randomAlphabetic(4).toLowerCase();
            props.setProperty(ENCRYPTION_KEYSTORE_ALIAS, keyAlias);
        }
        
        // startAgent has already stored this value in encrypted form, so it can be decrypted
        // below.
        String encKeyPass = props.getProperty(ENCRYPTION_KEYSTORE_PWD);

        String keyPath = props.getProperty(ENCRYPTION_KEYSTORE_FILEPATH);
        if (keyPath == null) {
            // A relative default path, resolved against the process working directory rather than
            // the agent home.
            keyPath = "../conf/encryption.keystore";
            props.setProperty(ENCRYPTION_KEYSTORE_FILEPATH, keyPath);
        }
        
        EncryptionKeyStoreHandler keyHandler = new EncryptionKeyStoreHandler(
                keyPath, keyAlias, CryptStringUtil.decrypt(encKeyPass));
        keyHandler.setupKeyStore();

        // The alias-to-key map gives Crypt1Alg access to every key in the store, looked up under
        // the current alias.
        Map<String, SecretKey> keys = keyHandler.retrieveAliasToSecretKeyMap();
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, ENCRYPTION_ALGORITHM_AES, keys);
        
        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        // From here on, CryptStringUtil.encrypt uses this AES algorithm by default; values
        // encrypted earlier keep whatever algorithm encrypted them.
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
    }

    private void startLegacyAgentCommunication(Properties props, String agentId, HttpClient httpClient,
                                               File agentHomeDir, boolean isBehindProxy, String keystorePath,
                                               String keystorePasswordCrypt, String agentHomeStr, String agentName,
                                               AgentControl agentControl, AutomationPluginRuntime runtime)
            throws Exception
    {
        // parseBoolean is false for a missing property or any value other than true, so mutual
        // authentication is off by default.
        boolean isMutualAuth = Boolean.parseBoolean(props.getProperty("locked/agent.mutual_auth"));

        SocketFactoryStrategy socketFactoryStrategy = new SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt, isMutualAuth, true);
        BrokerStrategy brokerStrategy = new BrokerStrategyNone();

        String brokerUrl = props.getProperty("locked/agent.brokerUrl");
        // The connector is kept in a field and started before the transport and container that use
        // it are built.
        connector = new ConnectionStrategyJmsActiveMQ(socketFactoryStrategy, brokerStrategy, brokerUrl, agentId);

        connector.start();

        String consumerDestName = props.getProperty("locked/agent.jms.agent.destination", "agentTopic");
        String producerDestName = props.getProperty("locked/agent.jms.server.destination", "serverTopic");

        FailoverHandler failoverHandler = null;

        boolean failoverDisabled = Boolean.parseBoolean(props.getProperty("agent.HttpFailoverHandler.disabled"));
        // A failover handler is created only when a legacy HTTP proxy host was configured and the
        // handler is not disabled; otherwise it stays null.
        if (isBehindProxy && !failoverDisabled) {
            failoverHandler = new HttpFailoverHandler(httpClient);
        }

        JmsBridgeUtilConfig config = null;
        AgentRegistrationClient arClient = null;

        // The default true skips this block. Any value other than true, such as false or no, turns
        // on full encryption with agent registration.
        if (!Boolean.parseBoolean(props.getProperty("agent.jms.disable_full_encryption", "true"))) {
            SecretKeyStorePropertiesFile keyStore =
                    new SecretKeyStorePropertiesFile(new File(agentHomeDir, "conf/agent/agent-key.properties"),
                            new SecureRandom());

            File certStoreFile = new File(keystorePath);
            CertificateStore certificateStore = new CertificateStore(certStoreFile,
                    CryptStringUtil.decrypt(keystorePasswordCrypt));

            AgentRegistrationProtocol protocol = new AgentRegistrationProtocol(DefaultCryptoEngine.get());

            arClient = new AgentRegistrationClient(agentId, certificateStore, keyStore, protocol, httpClient);
            String serverUrl = props.getProperty("server.url");
            if (serverUrl != null && serverUrl.trim().length() > 0) {
                log.info("Requesting secret key from server");
                // Only a non-blank server URL is passed on, trimmed, to the registration client.
                arClient.updateServerUrl(serverUrl.trim());
            }

            // Registration is awaited before the key store is wrapped in the key lookup and
            // transport configuration below.
            arClient.awaitRegistration();

            APIKeyLookup apiKeyLookup = new StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup(agentId, keyStore);
            config = new JmsBridgeUtilConfig(keyStore, apiKeyLookup, new EndpointIdSelectorAgent());
        }

        // A null config means full encryption is off, and the plain JMS transport is used;
        // otherwise the queue transport gets the failover handler and key configuration.
        SaTransport transport = config == null ? new SaTransportJms(connector, consumerDestName, producerDestName, agentId)
                : new JmsAgentQueueSaTransport(connector, consumerDestName, producerDestName, agentId, failoverHandler, config);


        // Each store directory can be overridden by its own property; the defaults sit under
        // var/sa in the agent home.
        File dialogueStoreDir = new File(props.getProperty("agent.sa.dialogue.dir", agentHomeStr + File.separator +
                "var/sa/dialogue"));
        File inboundStoreDir = new File(props.getProperty("agent.sa.inbound.dir", agentHomeStr + File.separator +
                "var/sa/inbound"));
        File outboundStoreDir = new File(props.getProperty("agent.sa.outbound.dir", agentHomeStr + File.separator +
                "var/sa/outbound"));

        SaStartable[] appInitializers = new SaStartable[0];

        // Shared by sender and receiver; false is passed to both as their retry-on-start setting.
        boolean retryOnStart = false;

        // Dialogue state is kept in files under a caching wrapper. The inbound and outbound
        // message stores are plain file stores.
        SaDialogueStore dialogueStore = new CachingSaDialogueStore(new FileSaDialogueStore(dialogueStoreDir));
        SaMessageStore inboundStore = new FileSaMessageStore(inboundStoreDir);
        SaMessageStore outboundStore = new FileSaMessageStore(outboundStoreDir);

        // The sender writes through the outbound store and the transport. The registry and
        // receiver share it, so apps can reply through the same path.
        SaMessageSender messageSender = new DefaultSaMessageSender(outboundStore, transport, retryOnStart);
        SaAppRegistry appRegistry = new DefaultSaAppRegistry(dialogueStore, messageSender);
        SaMessageReceiver messageReceiver = new DefaultSaMessageReceiver(appRegistry, dialogueStore, messageSender,
                inboundStore, retryOnStart);

        SaContainer container = new SaContainer(appRegistry, dialogueStore, messageReceiver, messageSender, transport,
                appInitializers);

        // connect ping app
        SaPingServer pingApp = new SaPingServer();
        // Every app is added before container.start, which is the last step of this method.
        container.addApp(pingApp);

        LogHandlerStrategy logHandler = new LogHandlerHttp(httpClient);
        PluginRuntimeServer pluginServer = new PluginRuntimeServer(runtime, logHandler);
        if (arClient != null) { // null when full encryption is disabled
            // Lets the registration client receive web URL updates from the plugin server; skipped
            // when there is no client.
            pluginServer.addWebUrlListener(arClient);
        }
        container.addApp(pluginServer);

        String agentHome = System.getenv("AGENT_HOME");
        String agentBinHome = System.getenv("AGENT_BIN_HOME");

        boolean allowUp = true;
        // Self-upgrade is allowed unless AGENT_BIN_HOME is set, non-blank and differs from
        // AGENT_HOME after trimming. With both pointing to the same directory, upgrades stay
        // allowed.
        if (agentBinHome != null && !agentBinHome.trim().equals("") && !agentBinHome.trim().equals(agentHome.trim())) {
            allowUp = false;
        }

        // Control calls from the server reach this worker's shutdown, restart and upgrade through
        // the delayed wrapper.
        AgentControlServer controlServer = new AgentControlServer(agentName, new DelayedAgentControlWrapper(agentControl),
                httpClient, allowUp);
        if (arClient != null) { // null when full encryption is disabled
            controlServer.addWebUrlListener(arClient);
        }
        container.addApp(controlServer);

        container.start();
    }

    private boolean isComm2017Enabled(Properties props) {
        // Off unless the property is exactly true, in any case.
        return Boolean.parseBoolean(props.getProperty("experimental.comm2017.enabled", "false"));
    }
    
    private void startComm2017(Properties props, String agentName, String endpointId, AgentControl agentControl,
                               String keystorePath, String keystorePasswordCrypt, AutomationPluginRuntime runtime,
                               HttpClient pluginFetcherClient)
            throws Exception
    {
        File certStoreFile = new File(keystorePath);
        CertificateStore certificateStore = new CertificateStore(certStoreFile,
                CryptStringUtil.decrypt(keystorePasswordCrypt));
        // A self-signed certificate must exist for the endpoint before getCertificateKeyPair is
        // called below.
        prepareCertificateStore(certificateStore, endpointId);

        List<URI> uriList = getComm2017ServerURIs(props);
        List<ProxyAddress> proxyList = getComm2017Proxies(props);

        // AGENT_HOME must be set; the work directory and pinned-key directory are resolved under
        // it as absolute paths.
        File agentHome = new File(System.getenv("AGENT_HOME")).getAbsoluteFile();
        File workDir = new File(new File(agentHome, "var"), "work").getAbsoluteFile();
        File pinDirectory = new File(new File(new File(agentHome, "conf"), "agent"), "pinned-server-public-keys");

        PlatformHelper platformHelper = new PlatformHelper();
        AgentNetworkInfoLookup netInfoLookup = new AgentNetworkInfoLookup();
        netInfoLookup.setHostName(platformHelper.getSystemHostName());

        AgentFeatures features = new AgentFeatures(new String[]{ "comm-2017" });

        ServerConnectionInfo connInfo = new ServerConnectionInfo(uriList, proxyList);
        // The listener gets the plugin fetcher's HTTP client, which was built without proxy
        // settings in this mode.
        connInfo.addProxyStatusListener(new AgentProxyStatusListener(pluginFetcherClient));

        // Each pool uses daemon threads named after their role; the cached pools grow on demand
        // and the reconnect timer has one thread.
        AgentWSClientFactory factory = new AgentWSClientFactory(
                PluginRuntimeServer.createStepExecutionPool(new DaemonThreadFactory("csm-pool")),
                Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool")),
                Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool")),
                connInfo, platformHelper, new NioEventLoopGroup(2, new DaemonThreadFactory("netty-pool")),
                new RunnableAgentCommandFactoryImpl(runtime), 100,
                20, features);
        // The recovery directory is resolved against the working directory, not against
        // AGENT_HOME.
        LegacyRecoveryDirectory recoveryDirectory = new LegacyRecoveryDirectoryImpl(new File("../var/recovery"));
        AgentWSClient client = factory.create(new AgentId(endpointId), agentName, agentControl,
                agentHome, workDir,
                certificateStore.getCertificateKeyPair(endpointId), new PublicKeyPinDirectory(pinDirectory),
                PropertiesCollectorImpl.createWithAgentNetworkInfoLookup(netInfoLookup), netInfoLookup,
                recoveryDirectory, isVerifyServerIdentityEnabled());
        // Startup continues once start returns; startAgent then waits on the shutdown file.
        client.start();
    }

    private List<URI> getComm2017ServerURIs(Properties props) throws URISyntaxException {
        List<URI> uris = new ArrayList<>();
        // Entries are split on commas, trimmed, and empty ones are skipped, so a, ,b yields two
        // URIs. A malformed entry throws URISyntaxException to the caller.
        for (String uriText : props.getProperty("experimental.comm2017.agent.server.uri").split(",")) {
            uriText = uriText.trim();
            if (!uriText.isEmpty()) {
                uris.add(new URI(uriText));
            }
        }
        return uris;
    }

    private List<ProxyAddress> getComm2017Proxies(Properties props) throws URISyntaxException {
        List<ProxyAddress> addresses = new ArrayList<>();

        String setting = props.getProperty("experimental.comm2017.agent.proxy.address");
        if (setting == null) {
            // A missing setting yields an empty list rather than an error.
            return Collections.emptyList();
        }

        for (String proxySpec : props.getProperty("experimental.comm2017.agent.proxy.address").split(",")) {
            // Entries are split at their first colon and are not trimmed, so h: 1 fails to parse
            // its port and is logged and skipped.
            int separatorIndex = proxySpec.indexOf(':');
            if (separatorIndex == -1) {
                log.error("Invalid proxy address: " + proxySpec);
                continue;
            }

            try {
                String host = proxySpec.substring(0, separatorIndex);
                int port = Integer.parseInt(proxySpec.substring(separatorIndex + 1));

                // createUnresolved rejects ports outside 0 to 65535 with IllegalArgumentException;
                // an entry such as h:70000 is therefore logged and skipped.
                addresses.add(new ProxyAddress(InetSocketAddress.createUnresolved(host, port)));
            }
            catch (NumberFormatException ignore) {
                log.error("Invalid proxy address: " + proxySpec);
            }
            catch (IllegalArgumentException ignore) {
                log.error("Invalid proxy address: " + proxySpec);
            }
        }

        return addresses;
    }

    private void prepareCertificateStore(CertificateStore certificateStore, String agentEndpointId)
            throws GeneralSecurityException, IOException
    {
        X509Certificate cert = certificateStore.getCertificate(agentEndpointId);
        // An existing certificate is kept; a new self-signed one is made only when none is stored
        // for this endpoint.
        if (cert == null) {
            certificateStore.generateSelfSignedCertificate(agentEndpointId);
        }
    }

    private boolean isVerifyServerIdentityEnabled()
    {
        // Boolean.getBoolean reads the system property and is true only for true in any case;
        // startAgent may have set it from the UC_TLS_VERIFY_CERTS environment variable.
        return Boolean.getBoolean("verify.server.identity");
    }
}
