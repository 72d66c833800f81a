/*
 * Server-wide settings are stored as named string values in one property sheet, identified by
 * PROP_SHEET_ID. Typed getters and validating setters sit on a private getProperty/setProperty
 * core. Reads go through getRawProperty, which serves a snapshot map held in a CacheState. It
 * queries the sheet directly when no snapshot exists, or when the current session has already
 * written a setting inside an active transaction. Each write through setProperty marks the session
 * as mutated and, once per session, queues post-commit work that drops the snapshot and then
 * schedules a reload; a daemon thread also reloads every CACHE_TTL milliseconds for the instance
 * installed last. A few settings come instead from JVM system properties or from the Properties
 * object passed to initialize.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.JDOMException;

/**
 * Helper object for getting to top level configuration options
 */
@SuppressWarnings("deprecation")
public class SystemConfiguration {
    
    /********************************
     * Constants
     ********************************/

    private static final Logger log = Logger.getLogger(SystemConfiguration.class.getName());

    /**
     * Serves as the delay between scheduled snapshot reloads and as the age beyond which
     * CacheState.isExpired reports true. Expiry is only logged, so an older snapshot is still
     * served until a reload replaces it.
     */
    private static final long CACHE_TTL = 5000; //milliseconds
    
    /**
     * Upper bound in characters for setMessageOfTheDay, which truncates longer input rather than
     * rejecting it.
     */
    private static final int MESSAGE_OF_THE_DAY_MAX_LENGTH = 1000;

    /**
     * Fixed id of the one property sheet that holds every setting read or written through
     * getProperty and setProperty, and the sheet the cache reloads in full.
     */
    public static final String PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";
    
    private static final String EXTERNAL_URL = "server.external.web.url";

    private static final String EXTERNAL_USER_URL = "server.external.user.url";

    /**
     * Holds a millisecond value: setRepoAutoIntegrationPeriod multiplies its argument by 1000
     * before storing it.
     */
    private static final String REPO_AUTO_INTEGRATION_PERIOD = 
            "com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService.autoIntegrationPeriod";

    /**
     * Read from JVM system properties, not from the property sheet; see getNotificationStorageDir.
     */
    private static final String NOTIFICATION_STORAGE_DIR = "notification.template.dir";
    
    /**
     * Also a JVM system property key, with a relative default path.
     */
    private static final String DEPLOY_MAIL_STORAGE = "deploy.mail.storage";
    private static final String DEPLOY_MAIL_HOST = "deploy.mail.host";
    /**
     * The only entry in SECURE_PROPERTY_NAMES, so its value is encrypted on write and shown as
     * "****" by getProperty.
     */
    private static final String DEPLOY_MAIL_PASSWORD = "deploy.mail.password";
    private static final String DEPLOY_MAIL_PORT = "deploy.mail.port";
    private static final String DEPLOY_MAIL_SECURE = "deploy.mail.secure";
    private static final String DEPLOY_MAIL_SENDER = "deploy.mail.sender";
    private static final String DEPLOY_MAIL_USERNAME = "deploy.mail.username";
    
    /**
     * These three keys live in the Properties object given to initialize, not in the property
     * sheet. They therefore bypass the cache, encryption and post-commit invalidation.
     */
    private static final String DEPLOY_MAIL_CONNECTIONTIMEOUT = "deploy.mail.connectiontimeout";
    private static final String DEPLOY_MAIL_READTIMEOUT = "deploy.mail.readtimeout";
    private static final String DEPLOY_MAIL_WRITETIMEOUT = "deploy.mail.writetimeout";

    private final static String VALIDATE_AGENT_IP =
    		"agent.validate.ip";
    
    private final static String AGENT_SKIP_UPDATE_EXISTING_PROPERTIES =
                "agent.skip.properties.for.existing";

    private static final String ARTIFACT_CLEANUP_HOUR_OF_DAY =
            "cleanup.hour.of.day";
    private static final String ARTIFACT_CLEANUP_DAYS_TO_KEEP =
            "cleanup.days.to.keep";
    private static final String ARTIFACT_CLEANUP_COUNT_TO_KEEP =
            "cleanup.count.to.keep";
    private static final String ARTIFACT_CLEANUP_ARCHIVE_PATH =
            "cleanup.archive.path";
    
    public static final String HISTORY_CLEANUP_HOUR_OF_DAY =
            "history.cleanup.hour.of.day";
    public static final String HISTORY_CLEANUP_MINUTES_OF_HOUR = 
            "history.cleanup.minute.of.hour";
    public static final String HISTORY_CLEANUP_DAYS_TO_KEEP =
            "history.cleanup.days.to.keep";
    public static final String HISTORY_CLEANUP_DURATION =
            "history.cleanup.duration";
    public static final String HISTORY_CLEANUP_ENABLED =
            "history.cleanup.enabled";
    /**
     * Reads as -1 when unset, the value the setter's message describes as disabling cleanup.
     */
    private static final String SNAPSHOT_CLEANUP_DAYS_TO_KEEP =
            "snapshot.days.to.keep";
    public static final String AUDIT_LOG_READ_ENTRIES_ENABLED =
            "auditLogReadEntriesEnabled";
    public static final String AUDIT_LOG_CLEANUP_ENABLED =
            "auditLogCleanupEnabled";
    public static final String AUDIT_LOG_CLEANUP_HOUR =
            "auditLogCleanupHour";
    public static final String AUDIT_LOG_CLEANUP_MINUTE =
            "auditLogCleanupMinute";
    public static final String AUDIT_LOG_RETENTION_LENGTH =
            "auditLogRetentionLength";

    private static final String ENABLE_INACTIVE_LINKS = 
            "enable.inactive.links";
    
    private static final String ENABLE_PROMPT_ON_USE =
			"enable.prompt.on.use";

    private static final String ENABLE_ALLOW_FAILURE =
			"enable.allow.failure";
    
    private static final String COMPLEX_PASSWORDS =
            "security.complex.passwords";
    private static final String MIN_PASS_LENGTH = 
            "security.min.password.length";
    private static final String COOKIE_KEY = "server.cookie.key";

    private static final String ENABLE_UI_DEBUGGING = "server.enable.ui.debugging";

    private static final String MESSAGE_OF_THE_DAY = "server.message.of.the.day";
    private static final String MESSAGE_OF_THE_DAY_TIMESTAMP = "server.message.of.the.day.timestamp";

    /**
     * Read with Boolean.getBoolean as a JVM system property, unlike most keys here.
     */
    private static final String ENABLE_CONFIG_DRIFT = "server.enable.configuration.drift.tab";
    private static final String COMMENT_PROCESS_CHANGE = "server.comment.process.change";
	private static final String PROCESS_PROMOTION_APPROVAL = "server.require.process.promotion.approval";

    private static final String FAIL_ON_UNRESOLVED_PROPERTIES =
            "server.fail.on.unresolved.properties";

    private static final String ENFORCE_VERSION_INTEGRITY =
            "server.enforce.deployed.version.integrity";
    
    /**
     * Also a JVM system property, read by isEnableWelcomeTab.
     */
    private static final String ENABLE_WELCOME_TAB = "server.enable.welcome.tab";

    private static final String DEFAULT_LOCALE = "default.locale";
    
    private static final String DEFAULT_SNAPSHOT_LOCK_TYPE = "default.snapshot.lock.type";   

    private static final String INTEGRATION_AGENT = "server.artifact.agent";

    private static final String INTEGATION_TAG = "server.integration.tag";

    private static final String COPY_TO_CODESTATION = "server.copy.to.codestation";

    private static final String SERVER_ID = "server.id";

    private static final String SERVER_LICENSE_TYPE = "license.server.type";

    private static final String SERVER_LICENSE_BACKUP_TYPE = "license.server.backup.type";

    private static final String SERVER_LICENSE_URL = "license.server.url";
    private static final String SERVER_LICENSE_KEY = "license.server.key";
    
    private static final String AGENT_AUTO_LICENSE = "agent.auto.license";

    /**
     * JVM system property read by getIsLog4jUIPanelDisabled.
     */
    private static final String LOG4J_UI_PANEL_DISABLED = "server.loggingUI.disabled";

    public static final String WINRS_AGENTINSTALL_AGENT = "server.winrs.agent";

    public static final String CREATE_DEFAULT_CHILDREN = "plugin.create.default.children";
    public static final String SUPPRESS_ALL_ALERTS = "server.suppress.all.alerts";
    public static final String DISCOVERY_TOKEN_EXPIRY = "token.expiry.discovery";
    public static final String CONFIGURE_TOKEN_EXPIRY = "token.expiry.configure";
    public static final String IMPORT_TOKEN_EXPIRY = "token.expiry.import";
    public static final String PLUGIN_STEP_TOKEN_EXPIRY = "token.expiry.pluginStep";

    public static final String USE_DEFAULT_ATR_IF_NOT_SPECIFIED = "use.default.atr.if.not.specified";

    /**
     * JVM system property read by getWorkflowMaxDepth, which falls back to 20.
     */
    public static final String WORKFLOW_MAX_DEPTH = "workflow.max.depth";

    public static final String COMP_ENV_PROPS_OVERRIDE_ENV_PROPS = "comp.env.props.override.env.props";
    
    
    /**
     * Names whose values setProperty encrypts, getProperty masks and getDecryptedProperty
     * decrypts. Membership is checked on every access.
     */
    private static Set<String> SECURE_PROPERTY_NAMES = new HashSet<String>();
    static {
        SECURE_PROPERTY_NAMES.add(DEPLOY_MAIL_PASSWORD);
    }
    /**
     * Returns the live set itself, so anything added through it at once changes which settings are
     * masked and encrypted.
     */
    public static Set<String> getSecurePropertyNames() {
        return SECURE_PROPERTY_NAMES;
    }
    
    /********************************
     * Static Members
     ********************************/

    private static ScheduledExecutorService executor;
    /**
     * Null until initialize or setInstance installs a value; getInstance returns whatever is
     * current.
     */
    private static SystemConfiguration instance;
    /**
     * Handle to the periodic reload job of the current instance, kept so that replacing the
     * instance can stop the previous schedule.
     */
    private static Future<?> instanceUpdater;

    /********************************
     * Members
     ********************************/

    private final AgentFactory agentFactory;

    /**
     * Consulted only for the server unique id and the mail timeouts; every other setting goes to
     * the property sheet.
     */
    private Properties properties;
     
    /**
     * Per-session flag set by setMutated. While it is true inside an active transaction, reads
     * bypass the snapshot so the session sees its own uncommitted writes.
     */
    private final SessionLocal<Boolean> mutated;
    /**
     * Per-session guard so that a session with many writes queues the post-commit
     * invalidate-and-reload pair only once.
     */
    private final SessionLocal<Boolean> invalidateCacheActionQueued;
    
    /**
     * Current snapshot, read without the lock on the common path. Null means no snapshot is
     * available, so reads go to the database.
     */
    private volatile CacheState cache;
    /**
     * The reload task currently registered. Non-null means a reload is pending or running; a task
     * whose future no longer matches this field discards its result.
     */
    private volatile Future<?> cacheUpdateFuture;
    /**
     * Guards the paired updates to cache and cacheUpdateFuture in updateCache, invalidateCache and
     * the reload task's completion.
     */
    private final Object cacheUpdateLock;
    
    /**
     * Creates the executor lazily on first use. One daemon thread runs all scheduled jobs and
     * reload tasks in turn, so reloads never run at the same time and the thread does not keep the
     * JVM alive.
     */
    private static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory("system-settings-cache-updater", NamedThreadFactory.ThreadMode.DAEMON));
        }
        return executor;
    }
    
    public static synchronized void initialize(Properties properties) {
        // Builds a new instance and hands it to setInstance, which also starts its periodic
        // reload.
        setInstance(new SystemConfiguration(properties));
    }
    
    public static synchronized SystemConfiguration getInstance() {
        return instance;
    }
    
    public static synchronized void setInstance(SystemConfiguration systemConfiguration) {
        // Cancelling with false lets a job already running on the executor finish rather than
        // interrupting it.
        if (instanceUpdater != null) {
            instanceUpdater.cancel(false);
        }
        instance = systemConfiguration;
        // Passing null clears the instance and leaves no reload scheduled.
        if (systemConfiguration != null) {
            // The scheduled job only calls updateCache, which queues the actual reload on the same
            // thread; it first fires CACHE_TTL after installation. Until a reload completes, cache
            // stays null and every read queries the sheet.
            instanceUpdater = getExecutor().scheduleWithFixedDelay(
                    systemConfiguration::updateCache, CACHE_TTL, CACHE_TTL, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Private, so instances come from initialize. The agent factory is looked up once here and
     * reused by getArtifactAgent and getWinRSAgent.
     */
    private SystemConfiguration(Properties properties) {
        
        this.properties = properties;
        this.agentFactory = FactoryLookup.getAgentFactory();
        this.cacheUpdateLock = new Object();
        // Both session-scoped flags start false in each new session, so a session reads from the
        // snapshot until its first write.
        mutated = new SessionLocal<Boolean>(UDTxManagerLookup.get()) {
            @Override
            protected Boolean initialValue() {
                return false;
            }
        };
        invalidateCacheActionQueued = new SessionLocal<Boolean>(UDTxManagerLookup.get()) {
            @Override
            protected Boolean initialValue() {
                return false;
            }
        };
    }
    
    /**
     * @return the directory containing the notification templates
     */
    public String getNotificationStorageDir() {        
        // A JVM system property overrides the path built under the HA directory reported by
        // ServerLayoutService.
        return System.getProperty(NOTIFICATION_STORAGE_DIR , (ServerLayoutService.getInstance().getHaDir() + "/conf/server/notification-templates"));
    }
    
    /**
     * @return the directory containing email data
     */
    public String getDeployMailStorage() {        
        // The default is relative, so it resolves against the process working directory.
        return System.getProperty(DEPLOY_MAIL_STORAGE, "../var/email");
    }
    
    public String getArtifactCleanupArchivePath() {
        // Returns an empty string rather than null when unset.
        return getProperty(ARTIFACT_CLEANUP_ARCHIVE_PATH, "");
    }
    
    public void setCleanupArchivePath(String cleanupArchivePath) {
        setProperty(ARTIFACT_CLEANUP_ARCHIVE_PATH, cleanupArchivePath);
    }
    
    public File getLog4jFile() {
        // Path is relative to the HA directory and is shared by the read and save methods below.
        File log4jFile = new File(ServerLayoutService.getInstance().getHaDir(), "conf/server/log4j.properties");
        return log4jFile;
    }
    
    public String getLog4JConfiguration() throws Exception {
        File log4jFile = getLog4jFile();
        // Reads the whole file as text; a missing file surfaces as FileNotFoundException from the
        // stream constructor.
        return IO.readText(new FileInputStream(log4jFile));
    }
    
    public void saveLog4JConfiguration(String newConfig) throws Exception {
        File log4jFile = getLog4jFile();
        // The file is written first and log4j is then reconfigured from it, so new settings apply
        // at once without a restart. Content that log4j cannot use is still saved to the file.
        IO.writeTextFile(log4jFile, newConfig);
        PropertyConfigurator.configure(log4jFile.getAbsolutePath());
        log.info("log4j.properties file found at " + log4jFile.getAbsolutePath());
    }
    
    public boolean getIsLog4jUIPanelDisabled() {
        // JVM system property, so the property sheet cannot change it; anything other than "true"
        // in any case gives false.
        return Boolean.parseBoolean(System.getProperty(LOG4J_UI_PANEL_DISABLED, "false"));
    }
  
    public String getServerUniqueId() {
        // Comes from the Properties given to initialize, not from the sheet.
        return properties.getProperty("server.unique.id");
    }
    
    public String getServerId() {
        return getProperty(SERVER_ID);
    }

    public String getExternalURL() {
        return getProperty(EXTERNAL_URL);
    }

    public void setExternalURL(String externalURL) {
        setProperty(EXTERNAL_URL, externalURL);
    }

    public String getExternalUserURL() {
        return getProperty(EXTERNAL_USER_URL);
    }

    public void setExternalUserURL(String externalUserURL) {
        setProperty(EXTERNAL_USER_URL, externalUserURL);
    }

    public long getRepoAutoIntegrationPeriod() {
        // Returns the stored millisecond value, so a setter call with 60 reads back as 60000. When
        // unset, the empty default makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(getProperty(REPO_AUTO_INTEGRATION_PERIOD));
    }

    /**
     * The argument is multiplied by 1000 when stored. The positive check runs first, so the
     * division cannot divide by zero, and the quotient test rejects values whose product would
     * overflow. For example, 60 is stored as "60000", while 9223372036854775 gives a quotient of
     * exactly 1000 and is rejected.
     */
    public void setRepoAutoIntegrationPeriod(long repoAutoIntegrationPeriod) {
        //to account for overflow with long in milliseconds
        if (0 < repoAutoIntegrationPeriod &&
            1000 < Long.MAX_VALUE / repoAutoIntegrationPeriod) {
            setProperty(REPO_AUTO_INTEGRATION_PERIOD, Long.toString(repoAutoIntegrationPeriod * 1000));
        } else {
            // Zero, negative and oversized values all reach this same exception.
            throw new TranslatableException("Automatic Version Import Check Period was invalid." + 
                                            " Please ensure the value is greater than 0," + 
                                            " or the value may be too large.");
        }
    }

    public String getDeployMailHost() {
        return getProperty(DEPLOY_MAIL_HOST);
    }

    public void setDeployMailHost(String value) {
        setProperty(DEPLOY_MAIL_HOST, value);
    }
    
    public boolean isValidateAgentIp () {
    	// An unset value reads as "", which Boolean.parseBoolean turns into false; the other flag
    	// getters built this way behave the same.
    	return Boolean.parseBoolean(this.getProperty(VALIDATE_AGENT_IP));
    }
    
    public void setValidateAgentIp(boolean value) {
    	setProperty(VALIDATE_AGENT_IP,  String.valueOf(value));
    }

    public boolean isSkipCollectPropertiesForExistingAgents() {
        return Boolean.parseBoolean(this.getProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES));
    }

    public void setSkipCollectPropertiesForExistingAgents(boolean value) {
        setProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES,  String.valueOf(value));
    }

    public String getDeployMailPassword() {
        // Always "****" because this key is secure; callers that need the plain value use
        // getDecryptedDeployMailPassword.
        return getProperty(DEPLOY_MAIL_PASSWORD);
    }

    public String getDecryptedDeployMailPassword() {
        // Decrypts the stored ciphertext; an unset value is returned as the empty default.
        return getDecryptedProperty(DEPLOY_MAIL_PASSWORD);
    }

    public void setDeployMailPassword(String value) {
        // setProperty encrypts this value before storing it, so callers pass plain text.
        setProperty(DEPLOY_MAIL_PASSWORD, value);
    }

    public long getDeployMailPort() {
        // An unset value reads as 0; a stored non-numeric value throws NumberFormatException.
        return Long.parseLong(getProperty(DEPLOY_MAIL_PORT, "0"));
    }

    public void setDeployMailPort(long value) {
        setProperty(DEPLOY_MAIL_PORT, Long.toString(value));
    }

    public boolean getDeployMailSecure() {
        return Boolean.parseBoolean(getProperty(DEPLOY_MAIL_SECURE, "false"));
    }

    public void setDeployMailSecure(boolean value) {
        setProperty(DEPLOY_MAIL_SECURE, Boolean.toString(value));
    }

    public String getDeployMailSender() {
        return getProperty(DEPLOY_MAIL_SENDER);
    }

    public void setDeployMailSender(String value) {
        setProperty(DEPLOY_MAIL_SENDER, value);
    }

    public String getDeployMailUsername() {
        return getProperty(DEPLOY_MAIL_USERNAME);
    }

    public void setDeployMailUsername(String value) {
        setProperty(DEPLOY_MAIL_USERNAME, value);
    }
    
    /**
     * @return the Mail Connection Timeout
     */
     public int getDeployMailConnectionTimeout(){
         // Default 300000 when the key is absent from the in-memory Properties; these methods
         // never write it to the property sheet.
         String propVal = properties.getProperty(DEPLOY_MAIL_CONNECTIONTIMEOUT, Integer.toString(300000));
         return Integer.parseInt(propVal);
     }

    /**
     * Sets the mail connection timeout 
     * 
     * @param value
     */
     public void setDeployMailConnectionTimeout(int value) {
         // Negative values are ignored silently, leaving the previous value in place.
         if (value>=0) {
             String propVal = Integer.toString(value);
             properties.setProperty(DEPLOY_MAIL_CONNECTIONTIMEOUT, propVal);
         }
     }
     
     /**
     * @return the Mail Read Timeout
     */
     public int getDeployMailReadTimeout(){
         // Same default and in-memory storage as the connection timeout.
         String propVal = properties.getProperty(DEPLOY_MAIL_READTIMEOUT, Integer.toString(300000));
         return Integer.parseInt(propVal);
     }

    /**
     * Sets the mail read timeout 
     * 
     * @param value
     */
    public void setDeployMailReadTimeout(int value) {
        // Negative values are dropped without error here too.
        if (value >= 0) {
            String propVal = Integer.toString(value);
            properties.setProperty(DEPLOY_MAIL_READTIMEOUT, propVal);
        }
    }

    /**
     * @return the Mail Write Timeout
     */
     public int getDeployMailWriteTimeout(){
         // Third timeout, with the same 300000 default and in-memory storage.
         String propVal = properties.getProperty(DEPLOY_MAIL_WRITETIMEOUT, Integer.toString(300000));
         return Integer.parseInt(propVal);
     }

    /**
     * Sets the mail write timeout 
     * 
     * @param value
     */
     public void setDeployMailWriteTimeout(int value) {
         if (value>=0) {
             String propVal = Integer.toString(value);
             properties.setProperty(DEPLOY_MAIL_WRITETIMEOUT, propVal);
         }  
     }
    
    /**
     * @return the number of days to keep snapshot data 
     */
    public int getSnapshotCleanupDaysToKeep() {
        // Returns -1 when unset, the value the setter treats as disabled cleanup.
        String daysToKeep = getProperty(SNAPSHOT_CLEANUP_DAYS_TO_KEEP, "-1");
        return Integer.parseInt(daysToKeep);
    }
    
    /**
     * Sets the Delete Snapshot After policy in days.
     * 
     * @param value
     */
    public void setSnapshotCleanupDaysToKeep(int value) {
        // Accepts -1 or any positive count and rejects 0 and anything below -1. For example, -5
        // throws while -1 and 7 are stored.
        if (value == 0 || value < -1) {
            throw new TranslatableException("Snapshots can only be kept for a positive "
                    + "number of days. If -1 is specified then cleanup will be disabled.");
        }
        setProperty(SNAPSHOT_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }
    
    /**
     * @return the hour of day to run version cleanup
     */
    public int getArtifactCleanupHourOfDay() {
        // An unset value means hour 0.
        String hourOfDay = getProperty(ARTIFACT_CLEANUP_HOUR_OF_DAY, "0");
        return Integer.parseInt(hourOfDay);
    }
    
    /**
     * Sets the hour of day to run version cleanup.
     * @param value 0 - 23
     */
    public void setArtifactCleanupHourOfDay(int value) {
        // The range check covers the full 0 to 23 clock hour, both ends included.
        if ( value < 0 || value > 23 ) {
            throw new TranslatableException("Version cleanup hour of day must be "
                    + "an integer between 0 (midnight) and 23 (11 PM).");
        }
        setProperty(ARTIFACT_CLEANUP_HOUR_OF_DAY, String.valueOf(value));
    }
    
    /**
     * @return the number of days to keep version data
     */
    public int getArtifactCleanupDaysToKeep() {
        String daysToKeep = getProperty(ARTIFACT_CLEANUP_DAYS_TO_KEEP, "-1");
        return Integer.parseInt(daysToKeep);
    }
    
    /**
     * Sets the Cleanup Versions After policy in days.
     * @param value days
     */
    public void setArtifactCleanupDaysToKeep(int value) {
        // Unlike the hour setter, this applies no range check, so any int, including negatives, is
        // stored.
        setProperty(ARTIFACT_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }
    
    /**
     * @return the number of versions to keep
     */
    public int getArtifactCleanupCountToKeep() {
        String countToKeep = getProperty(ARTIFACT_CLEANUP_COUNT_TO_KEEP, "-1");
        return Integer.parseInt(countToKeep);
    }
    
    /**
     * Sets the number of versions to keep.
     * @param value count
     */
    public void setArtifactCleanupCountToKeep(int value) {
        // Likewise stored without validation.
        setProperty(ARTIFACT_CLEANUP_COUNT_TO_KEEP, String.valueOf(value));
    }

    public int getHistoryCleanupHourOfDay() {
        // Defaults to hour 0. The history and audit-log hour and minute setters below store any
        // int without range checks.
        String hourOfDay = getProperty(HISTORY_CLEANUP_HOUR_OF_DAY, "0");
        return Integer.parseInt(hourOfDay);
    }
    
    public void setHistoryCleanupHourOfDay(int hour) {
        setProperty(HISTORY_CLEANUP_HOUR_OF_DAY, String.valueOf(hour));
    }

    public int getHistoryCleanupMinutesOfHour() {
        String minutesOfHour = getProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR, "0");
        return Integer.parseInt(minutesOfHour);
    }

    public void setHistoryCleanupMinutesOfHour(int minute) {
        setProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR, String.valueOf(minute));
    }

    public int getHistoryCleanupDuration() {
        // Defaults to 23, the top of the range the setter accepts.
        String duration = getProperty(HISTORY_CLEANUP_DURATION, "23");
        return Integer.parseInt(duration);
    }

    public void setHistoryCleanupDuration(int duration) {
        // Both bounds are inclusive: 1 and 23 pass, 0 and 24 throw.
        if (duration < 1 || duration > 23) {
            throw new TranslatableException("History cleanup duration must be between 1 hour and 23 hours, inclusive.");
        }
        setProperty(HISTORY_CLEANUP_DURATION, String.valueOf(duration));
    }

    public int getHistoryCleanupDaysToKeep() {
        // Defaults to 730 when unset.
        String daysToKeep = getProperty(HISTORY_CLEANUP_DAYS_TO_KEEP, "730");
        return Integer.parseInt(daysToKeep);
    }
    
    public void setHistoryCleanupDaysToKeep(int daysToKeep) {
        // Zero is allowed; only negative values throw.
        if (daysToKeep < 0) {
            throw new TranslatableException("History cleanup days to keep must be at least 0.");
        }
        setProperty(HISTORY_CLEANUP_DAYS_TO_KEEP, String.valueOf(daysToKeep));
    }
    
    public boolean isHistoryCleanupEnabled() {
        // Disabled unless explicitly stored as true.
        String enabled = getProperty(HISTORY_CLEANUP_ENABLED, "false");
        return Boolean.parseBoolean(enabled);
    }
    
    public void setHistoryCleanupEnabled(boolean isEnabled) {
        setProperty(HISTORY_CLEANUP_ENABLED, String.valueOf(isEnabled));
    }
    
    public boolean isAuditLogReadEntriesEnabled() {
        // Defaults to true, unlike most flags here, which default to false.
        String enabled = getProperty(AUDIT_LOG_READ_ENTRIES_ENABLED, "true");
        return Boolean.parseBoolean(enabled);
    }
    
    public void setAuditLogReadEntriesEnabled(boolean isEnabled) {
        setProperty(AUDIT_LOG_READ_ENTRIES_ENABLED, String.valueOf(isEnabled));
    }

    public boolean isAuditLogCleanupEnabled() {
        String enabled = getProperty(AUDIT_LOG_CLEANUP_ENABLED, "false");
        return Boolean.parseBoolean(enabled);
    }
    
    public void setAuditLogCleanupEnabled(boolean isEnabled) {
        setProperty(AUDIT_LOG_CLEANUP_ENABLED, String.valueOf(isEnabled));
    }

    public int getAuditLogCleanupHour() {
        String hourOfDay = getProperty(AUDIT_LOG_CLEANUP_HOUR, "0");
        return Integer.parseInt(hourOfDay);
    }
    
    public void setAuditLogCleanupHour(int hour) {
        setProperty(AUDIT_LOG_CLEANUP_HOUR, String.valueOf(hour));
    }

    public int getAuditLogCleanupMinute() {
        String minutesOfHour = getProperty(AUDIT_LOG_CLEANUP_MINUTE, "0");
        return Integer.parseInt(minutesOfHour);
    }

    public void setAuditLogCleanupMinute(int minute) {
        setProperty(AUDIT_LOG_CLEANUP_MINUTE, String.valueOf(minute));
    }

    public int getAuditLogRetentionLength() {
        // Defaults to 30 when unset.
        String retentionLength = getProperty(AUDIT_LOG_RETENTION_LENGTH, "30");
        return Integer.parseInt(retentionLength);
    }
    
    public void setAuditLogRetentionLength(int value) {
        setProperty(AUDIT_LOG_RETENTION_LENGTH, String.valueOf(value));
    }
    
    /**
     * @return the minimum length in characters for login passwords
     */
    public int getMinumumPasswordLength() {
        // Defaults to 0 when unset; the setter stores any int.
        String minLength = getProperty(MIN_PASS_LENGTH, "0");
        return Integer.parseInt(minLength);
    }    
    
    /**
     * Sets the minimum length in characters for login passwords
     * @param value character length
     */
    public void setMinimumPasswordLength(int value) {
        setProperty(MIN_PASS_LENGTH, String.valueOf(value));
    }
        
    public boolean isEnableInactiveLinks() {
        String resultString = getProperty(ENABLE_INACTIVE_LINKS);
        return Boolean.parseBoolean(resultString);
    }

    public void setEnableInactiveLinks(boolean value) {
        setProperty(ENABLE_INACTIVE_LINKS, 
                Boolean.toString(value));
    }
        
    public boolean isEnablePromptOnUse() {
		String resultString = getProperty(ENABLE_PROMPT_ON_USE);
		return Boolean.parseBoolean(resultString);
	}

    public void setEnablePromptOnUse(boolean value) {
        setProperty(ENABLE_PROMPT_ON_USE, 
                Boolean.toString(value));
    }

    public boolean isEnableAllowFailure() {
        String resultString = getProperty(ENABLE_ALLOW_FAILURE);
        return Boolean.parseBoolean(resultString);
    }

    public void setEnableAllowFailure(boolean value) {
        setProperty(ENABLE_ALLOW_FAILURE, 
                Boolean.toString(value));
    }
   
    public boolean isRequireComplexPasswords() {
        String resultString = getProperty(COMPLEX_PASSWORDS);
        return Boolean.parseBoolean(resultString);
    }    

    public void setRequireComplexPasswords(boolean value) {
        setProperty(COMPLEX_PASSWORDS, 
                Boolean.toString(value));
    }

    public boolean isRequireCommentProcessChanges() {
        String resultString = getProperty(COMMENT_PROCESS_CHANGE);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireCommentProcessChanges(boolean value) {
        setProperty(COMMENT_PROCESS_CHANGE, 
                Boolean.toString(value));
    }

	public boolean isRequireProcessPromotionApproval() {
		String resultString = getProperty(PROCESS_PROMOTION_APPROVAL);
		return Boolean.parseBoolean(resultString);
	}

	public void setRequireProcessPromotionApproval(boolean value) {
		setProperty(PROCESS_PROMOTION_APPROVAL, 
		        Boolean.toString(value));
	}

    public boolean isEnforceDeployedVersionIntegrity() {
        String resultString = getProperty(ENFORCE_VERSION_INTEGRITY);
        return Boolean.parseBoolean(resultString);
    }
    
    public void setEnforceDeployedVersionIntegrity(boolean value) {
        setProperty(ENFORCE_VERSION_INTEGRITY, 
                Boolean.toString(value));
    }

    public boolean isCopyToCodestation() {
        String resultString = getProperty(COPY_TO_CODESTATION);
        // Reverses the usual default: an unset value counts as true, while a stored "false" is
        // honored.
        if (StringUtils.isEmpty(resultString)) {
            resultString = "true";
        }
        return Boolean.parseBoolean(resultString);
    }

    public void setCopyToCodestation(boolean value) {
        setProperty(COPY_TO_CODESTATION, 
                Boolean.toString(value));
    }
    
    public String getCookieKeyString() {
        return getProperty(COOKIE_KEY);
    }
    
    public void setCookieKeyString(String cookieKeyString) {
        setProperty(COOKIE_KEY, cookieKeyString);
    }

    /**
     * Check the status of the UI debugging Flag
     */
    public boolean isEnableUIDebugging() {
        String enableUIDebuggingString = getProperty(ENABLE_UI_DEBUGGING);
        return Boolean.parseBoolean(enableUIDebuggingString);
    }

    public boolean isEnableWelcomeTab() {
        // JVM system property; an absent value or anything but "true" gives false.
        String enableWelcomeTabString = System.getProperty(ENABLE_WELCOME_TAB, "");
        return Boolean.parseBoolean(enableWelcomeTabString);
    }

    /**
     * Set the status of the UI debugging Flag
     */
    public void setEnableUIDebugging(Boolean enableDebugging) {
        // A null argument throws NullPointerException on toString, as it does in the other
        // Boolean-object setters here.
        setProperty(ENABLE_UI_DEBUGGING, enableDebugging.toString());
    }

    public String getMessageOfTheDay() {
        return getProperty(MESSAGE_OF_THE_DAY, "");
    }

    public String getMessageOfTheDayTimestamp() {
        return getProperty(MESSAGE_OF_THE_DAY_TIMESTAMP);
    }

    public void setMessageOfTheDay(String messageOfTheDay) {
        // Reads the current value before truncation, so the comparison below is against the stored
        // text.
        String motd = getMessageOfTheDay();
        // Longer input is cut to its first 1000 characters rather than rejected; a null argument
        // throws NullPointerException here.
        if (messageOfTheDay.length() > MESSAGE_OF_THE_DAY_MAX_LENGTH) {
            messageOfTheDay = messageOfTheDay.substring(0, MESSAGE_OF_THE_DAY_MAX_LENGTH);
        }
        // Writes only when the truncated text differs, so resubmitting an unchanged message keeps
        // its old timestamp. The timestamp is the current time in milliseconds and is written
        // before the message.
        if (!messageOfTheDay.equals(motd)) {
            setProperty(MESSAGE_OF_THE_DAY_TIMESTAMP, Long.toString((new Date()).getTime()));
            setProperty(MESSAGE_OF_THE_DAY, messageOfTheDay);
        }
    }

    public boolean isFailProcessesWithUnresolvedProperties() {
        String failProcessesWithUnresolvedProperties =
                getProperty(FAIL_ON_UNRESOLVED_PROPERTIES);
        return Boolean.parseBoolean(failProcessesWithUnresolvedProperties);
    }

    public void setFailProcessesWithUnresolvedProperties(Boolean fail) {
        setProperty(FAIL_ON_UNRESOLVED_PROPERTIES, fail.toString());
    }
    
    public boolean shouldEnvCompPropsOverrideEnvProps() {
        String override = getProperty(COMP_ENV_PROPS_OVERRIDE_ENV_PROPS);
        return Boolean.parseBoolean(override);
    }
    
    public void setEnvCompPropsOverrideEnvProps(Boolean override) {
        setProperty(COMP_ENV_PROPS_OVERRIDE_ENV_PROPS, override.toString());
    }

    public Locale getDefaultLocale() {
        String defaultLocaleString = getProperty(DEFAULT_LOCALE);
        // Starts from the translation layer's default, so an unset or unsupported value falls back
        // to it.
        Locale result = TranslateUtil.getDefaultLocale();
        
        // Compares the toString form of each supported locale with the stored string; a stored
        // "fr" selects a supported locale whose toString is "fr", if one exists. The scan
        // continues past a match, so the last equal entry wins.
        for(Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            if(locale.toString().equals(defaultLocaleString)) {
                result = locale;
            }
        }
        return result;
    }
    
    public void setDefaultLocale(Locale defaultLocale) {
        // Stores the choice and also switches the translation default immediately, without waiting
        // for a commit.
        setProperty(DEFAULT_LOCALE, defaultLocale.toString());
        TranslateUtil.setDefaultLocale(defaultLocale);
    }
    
    public Snapshot.SnapshotLockType getDefaultSnapshotLockType() {
        // ALL is used whenever nothing is stored.
        Snapshot.SnapshotLockType result = Snapshot.SnapshotLockType.ALL;
        String defaultSnapshotLockTypeString = getProperty(DEFAULT_SNAPSHOT_LOCK_TYPE);
        
        if(!StringUtils.isEmpty(defaultSnapshotLockTypeString)) {
            // The stored text must exactly match an enum constant name; otherwise valueOf throws
            // IllegalArgumentException.
            result = Snapshot.SnapshotLockType.valueOf(defaultSnapshotLockTypeString);
        }
        return result;
    }
    
    public void setDefaultSnapshotLockType(Snapshot.SnapshotLockType defaultSnapshotLockType) {
        setProperty(DEFAULT_SNAPSHOT_LOCK_TYPE, defaultSnapshotLockType.toString());
    }
    
    public File getPatchesDir() {
        return ServerConstants.PATCHES_DIR;
    }

    public UCDLicenseType getServerLicenseType() {
        String result = getProperty(SERVER_LICENSE_TYPE);
        // Conversion of the stored string, including the empty unset value, is left to
        // UCDLicenseType.getEnum.
        return UCDLicenseType.getEnum(result);
    }

    public UCDLicenseType getServerLicenseBackupType() {
        String result = getProperty(SERVER_LICENSE_BACKUP_TYPE);
        return UCDLicenseType.getEnum(result);
    }
    
    public void setServerLicenseType(UCDLicenseType value) {
        setProperty(SERVER_LICENSE_TYPE, value.toString());
        // The license service is updated right after the new type is stored.
        LicenseServiceLookup.getLicenseService().updateServerIlmtFile(value);
    }

    public void setServerLicenseBackupType(UCDLicenseType value) {
        setProperty(SERVER_LICENSE_BACKUP_TYPE, value.toString());
    }
    
    public String getRclServerUrl() {
        return getProperty(SERVER_LICENSE_URL);
    }

    public void setRclServerUrl(String value) {
        setProperty(SERVER_LICENSE_URL, value);
    }

    /**
     * @return true if new agents are automatically licensed
     */
    public boolean getAgentAutoLicense() {
        String value = getProperty(AGENT_AUTO_LICENSE);
        return Boolean.parseBoolean(value);
    }

    /**
     * @param value true if new agents are automatically licensed
     */
    public void setAgentAutoLicense(boolean value) {
        setProperty(AGENT_AUTO_LICENSE, Boolean.toString(value));
    }

    /**
     * Initialize the licensing for this server.
     */
    public void initializeLicensing() {
        // The key is created only once; an existing non-empty key is kept.
        String existingKey = getServerLicenseKey();
        if (StringUtils.isEmpty(existingKey)) {
            try {
                String serverId = getServerId();
                // Joins the server id and the current time in milliseconds with "|" and stores the
                // result encrypted; getServerInstallDate later splits this text to recover the
                // install time. Call initializeServerId first so the id part is set.
                setServerLicenseKey(CryptStringUtil.getDefaultInstance().encryptPBE(serverId
                        + "|" + System.currentTimeMillis()));
            }
            catch (GeneralSecurityException e) {
                // Encryption failure is rethrown unchecked, which aborts initialization.
                throw new RuntimeException("Failed to initialize licensing", e);
            }
        }
    }

    public void initializeServerId() {
        String serverId = getProperty(SERVER_ID);
        // Generates a random UUID only when no id is stored, so repeated calls keep the first id.
        if (StringUtils.isEmpty(serverId)) {
            serverId = UUID.randomUUID().toString();
            setServerId(serverId);
        }
    }

    /**
     * Get the installation date of the server.
     * Returns null if the installation date could not be found. 
     */
    public Date getServerInstallDate() {
        // Stays null when no key is stored or the key carries a different server id.
        Date result = null;
        String encryptedLicenseKey = getProperty(SERVER_LICENSE_KEY);
        String licenseKey;

        if (!StringUtils.isEmpty(encryptedLicenseKey)) {
            try {
                // Decryption failure is rethrown unchecked rather than returning null.
                licenseKey = CryptStringUtil.decrypt(encryptedLicenseKey);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException("Failed to initialize licensing", e);
            }

            // A decrypted key "id1|12345" splits into ["id1", "12345"]. When the stored server id
            // is "id1", the result is new Date(12345).
            String[] keyParts = licenseKey.split("\\|");
            if (StringUtils.equals(getProperty(SERVER_ID), keyParts[0])) {
                long installDate = Long.parseLong(keyParts[1]);
                return new Date(installDate);
            }
        }

        return result;
    }

    /**
     * Unset values become "", so callers can parse or test for emptiness without null checks.
     */
    private String getProperty(String propName) {
        return getProperty(propName, "");
    }

    /**
     * Secure names never reveal their stored value here; they return "****" even when unset.
     */
    private String getProperty(String propName, String defaultValue) {
        if (isSecureProperty(propName)) {
            return "****";
        }
        return getRawProperty(propName, defaultValue);
    }

    private String getDecryptedProperty(String propName) {
        return getDecryptedProperty(propName, "");
    }

    /**
     * Reads the raw stored text, bypassing the mask, and decrypts only secure names whose value
     * differs from the default. An unset value is returned as the default without a decryption
     * attempt.
     */
    private String getDecryptedProperty(String propName, String defaultValue) {
        String value = getRawProperty(propName, defaultValue);
        
        if (isSecureProperty(propName) && value != null && !value.equals(defaultValue)) {
            try {
                return CryptStringUtil.decrypt(value);
            }
            catch (GeneralSecurityException e) {
                // Wraps the crypto failure with the property name, so the message identifies the
                // setting.
                throw new TranslatableException("Could not decrypt System Configuration value for %s.", propName, e);
            }
        }
        return value;
    }
    
    /**
     * Chooses the source of each read. It uses the database when this session has written a
     * setting inside an active transaction or when no snapshot exists, and the snapshot map
     * otherwise.
     */
    private String getRawProperty(String propName, String defaultValue) {
        TxManager txman = UDTxManagerLookup.get();
        // Reading the database here lets a session see its own writes, which the snapshot does not
        // hold until after commit and reload.
        if (txman.isActive() && mutated.get()) {
            return getPropFromDatabase(propName, defaultValue);
        }
        
        // Copied to a local once, so the null check and the lookup use the same snapshot even if
        // another thread clears or replaces the field in the meantime.
        CacheState cache = this.cache;
        if (cache == null) {
            return getPropFromDatabase(propName, defaultValue);
        }
        
        if (log.isTraceEnabled()) {
            // Expiry is computed only for this trace message; an expired snapshot is still used.
            boolean expired = cache.isExpired(System.currentTimeMillis());
            log.trace(String.format("Using cache for setting: property=%s, cache-expired=%s", propName, expired));
        }
        String value = cache.map.get(propName);
        
        // An empty stored value and a missing key are both treated as unset.
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        
        return value;
    }

    /**
     * Looks up one value in its own begin/commit/end cycle on the current transaction manager. end
     * sits in finally, so it runs even when the lookup throws.
     */
    private String getPropFromDatabase(String propName, String defaultValue) {
        String value = null;
        
        if (log.isTraceEnabled()) {
            log.trace("Using database for setting: property=" + propName);
        }
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                    .getPropSheetForId(UUID.fromString(PROP_SHEET_ID));
            
            PropValue valueObject = propSheet.getPropValueObject(propName);
            // A key with no value object yields the default, as does an empty value.
            if (valueObject != null) {
                value = valueObject.getValue();
            }
            
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        
        return value;
    }

    /**
     * Writes through the property sheet, then marks the session mutated so that later reads in
     * this session, and the snapshot after commit, reflect the change.
     */
    private void setProperty(String propName, String value) {
        if (log.isTraceEnabled()) {
            log.trace("Setting property: property=" + propName);
        }
        
        PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                .getPropSheetForId(UUID.fromString(PROP_SHEET_ID));
        
        // Secure values are encrypted before storage; if encryption returns null, the plain value
        // is stored as given.
        if (isSecureProperty(propName)) {
            try {
                String newValue = CryptStringUtil.encrypt(value);
                if (newValue != null) {
                    value = newValue;
                }
            }
            catch (GeneralSecurityException e) {
                throw new TranslatableException("Could not encrypt System Configuration value for %s.", propName, e);
            }
        }
        
        propSheet.setPropValue(propName, value);
        // Must follow the write so that reads in this session switch to the database.
        setMutated();
    }

    protected void setServerId(String value) {
        setProperty(SERVER_ID, value);
    }

    protected String getServerLicenseKey() {
        return getProperty(SERVER_LICENSE_KEY);
    }

    protected void setServerLicenseKey(String value) {
        setProperty(SERVER_LICENSE_KEY, value);
    }

    /**
     * Called on every write, but only the first write in a session queues the post-commit work.
     */
    private void setMutated() {
        mutated.set(true);
        if (!invalidateCacheActionQueued.get()) {
            if (log.isDebugEnabled()) {
                log.debug("Queueing invalidation and update");
            }
            // Invalidation is queued before the reload. After commit the stale snapshot is dropped
            // and any reload in flight is orphaned before a fresh one is scheduled; reads in
            // between go to the database.
            UDTxManagerLookup.get().queuePostCommitWork(this::invalidateCache);
            UDTxManagerLookup.get().queuePostCommitWork(this::updateCache);
            // Set after queuing, so further writes in this session skip this block.
            invalidateCacheActionQueued.set(true);
        }
    }
    
    private boolean isSecureProperty(String propName) {
        return SECURE_PROPERTY_NAMES.contains(propName);
    }

    public boolean isEnableConfigurationDriftTab() {
        // True only when the JVM system property equals "true", ignoring case.
        return Boolean.getBoolean(ENABLE_CONFIG_DRIFT);
    }

    public Agent getArtifactAgent() {
        Agent result = null;
        // Empty when unset, in which case no lookup happens and null is returned.
        String agentIdString = getProperty(INTEGRATION_AGENT);

        if (!StringUtils.isEmpty(agentIdString)) {
            // The current user is saved and the system user is used for the lookup. The finally
            // block restores the saved user even when the id fails to parse or the lookup throws.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                // A stored value that is not a UUID throws IllegalArgumentException.
                UUID agentId = UUID.fromString(agentIdString);
                result = agentFactory.getUnGhostedAgentForId(agentId);
            } finally {
                UserLookup.setUser(user);
            }
        }

        return result;
    }

    public Agent getWinRSAgent() {
        Agent result = null;
        // Same pattern as getArtifactAgent, for a different setting.
        String agentIdString = getProperty(WINRS_AGENTINSTALL_AGENT);

        if (!StringUtils.isEmpty(agentIdString)) {
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                UUID agentId = UUID.fromString(agentIdString);
                result = agentFactory.getUnGhostedAgentForId(agentId);
            } finally {
                UserLookup.setUser(user);
            }
        }

        return result;
    }

    public void setWinRSAgent(Agent agent) {
        // A null agent stores null as the value through setProperty; setArtifactAgent below does
        // the same.
        if (agent == null) {
            setProperty(WINRS_AGENTINSTALL_AGENT, null);
        } else {
            setProperty(WINRS_AGENTINSTALL_AGENT, agent.getId().toString());
        }
    }

    public void setArtifactAgent(Agent agent) {
        if (agent == null) {
            setProperty(INTEGRATION_AGENT, null);
        } else {
            setProperty(INTEGRATION_AGENT, agent.getId().toString());

        }
    }

    public Tag getIntegrationTag() {
        // The stored name, possibly empty, is looked up among tags for Agent.
        return getTagFactory().getTagForName(Agent.class,
                                             getProperty(INTEGATION_TAG));
    }

    public void setIntegrationTag(String tagName) {
        setProperty(INTEGATION_TAG, tagName);
    }

    public void setSuppressAlerts(Boolean suppress) {
        setProperty(SUPPRESS_ALL_ALERTS, suppress.toString());
    }

    public Boolean getSuppressAlerts() {
        // An unset value gives false, since Boolean.valueOf("") is false.
        return Boolean.valueOf(getProperty(SUPPRESS_ALL_ALERTS));
    }
    public long getDiscoveryTokenExpiry() {
        // Defaults to 300 when unset, the same as the minimum the setter accepts.
        return Long.parseLong(getProperty(DISCOVERY_TOKEN_EXPIRY, "300"));
    }

    public void setDiscoveryTokenExpiry(long value){
        // Values below 300 are rejected and 300 itself is allowed; the other three token setters
        // apply the same floor.
        if(value < 300) {
            throw new TranslatableException("The discovery auth token expiration must be at least 300.");
        }
        setProperty(DISCOVERY_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getConfigureTokenExpiry(){
        // Defaults to 43200 when unset.
        return Long.parseLong(getProperty(CONFIGURE_TOKEN_EXPIRY, "43200"));
    }

    public void setConfigureTokenExpiry(long value){
        if(value < 300) {
            throw new TranslatableException("The configure auth token expiration must be at least 300.");
        }
        setProperty(CONFIGURE_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getImportTokenExpiry(){
        // Defaults to 7200 when unset.
        return Long.parseLong(getProperty(IMPORT_TOKEN_EXPIRY, "7200"));
    }

    public void setImportTokenExpiry(long value){
        if(value < 300) {
            throw new TranslatableException("The import auth token expiration must be at least 300.");
        }
        setProperty(IMPORT_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getPluginStepTokenExpiry(){
        // Defaults to 86400 when unset.
        return Long.parseLong(getProperty(PLUGIN_STEP_TOKEN_EXPIRY, "86400"));
    }

    public void setPluginStepTokenExpiry(long value){
        if(value < 300) {
            throw new TranslatableException("The plugin step auth token expiration must be at least 300.");
        }
        setProperty(PLUGIN_STEP_TOKEN_EXPIRY, String.valueOf(value));
    }

    public boolean isUseDefaultATRIfNotSpecified() {
        return Boolean.valueOf(getProperty(USE_DEFAULT_ATR_IF_NOT_SPECIFIED, "false"));
    }

    public void setUseDefaultATRIfNotSpecified(Boolean value) {
        setProperty(USE_DEFAULT_ATR_IF_NOT_SPECIFIED, value.toString());
    }
    
    public String getBaseTextDir() {
        String result = null;
        // Preferences come from the user bound to the current thread; with no user, null is
        // returned.
        SecurityUser user = UserLookup.getUser();
        if(user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getBaseTextDir();
        }
        return result;
    }
    
    public String getCalendar() {
        String result = null;
        // Same as getBaseTextDir, for the calendar preference.
        SecurityUser user = UserLookup.getUser();
        if(user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getCalendar();
        }
        return result;
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    public boolean isCreateDefaultChildren() {
        String isCreateDefaultChildren = getProperty(CREATE_DEFAULT_CHILDREN);
        return Boolean.valueOf(isCreateDefaultChildren);
    }

    public void setCreateDefaultChildren(Boolean isCreateDefaultChildren) {
        setProperty(CREATE_DEFAULT_CHILDREN, isCreateDefaultChildren.toString());
    }

    public int getWorkflowMaxDepth() {
        try {
            // JVM system property parsed in base 10; a value such as "abc" is logged and replaced
            // by 20.
            return Integer.valueOf(System.getProperty(WORKFLOW_MAX_DEPTH, "20"), 10);
        } catch (NumberFormatException e) {
            log.error("Could not read value for max workflow depth. Defaulting to a max depth of 20", e);
            return 20;
        }
    }

    public boolean shouldCopyChildPropertiesToParentContext(){
        // JVM system property, true only for "true" ignoring case.
        return Boolean.getBoolean("com.torrotix.ds.workflow.copyChildPropertiesToParentContext");
    }

    /**
     * Registers at most one pending reload. The unlocked read skips work when a task already
     * exists, and the recheck under cacheUpdateLock stops two callers from both registering one.
     * Only the caller that stored its task submits it; the others drop the task they built.
     */
    private void updateCache() {
        Future<?> future = cacheUpdateFuture;
        FutureTask<?> task = null;
        if (future == null) {
            CacheUpdateRunnable updateRunnable = new CacheUpdateRunnable();
            // The task keeps a reference to its own future, so run can tell whether it is still
            // the registered reload.
            updateRunnable.future = new FutureTask<>(updateRunnable, null);
            synchronized (cacheUpdateLock) {
                future = cacheUpdateFuture;
                if (future == null) {
                    cacheUpdateFuture = task = updateRunnable.future;
                }
            }
        }
        
        if (task != null) {
            if (log.isDebugEnabled()) {
                log.debug("Queued cache update for execution");
            }
            // Submitted outside the lock; on the single executor thread it runs after any task
            // already queued.
            getExecutor().execute(task);
        }
    }
    
    /**
     * Clears the snapshot and unregisters any pending reload together under the lock. A reload
     * that started earlier then finds its future no longer current and discards what it loaded.
     */
    private void invalidateCache() {
        boolean invalidated = false;
        synchronized (cacheUpdateLock) {
            if (cache != null || cacheUpdateFuture != null) {
                invalidated = true;
                cacheUpdateFuture = null;
                cache = null;
            }
        }
        if (log.isDebugEnabled() && invalidated) {
            log.debug("Invalidated cache");
        }
    }
    
    /**
     * Loads the whole property sheet into a fresh snapshot. It installs that snapshot only if its
     * future is still the registered one both before loading and at completion.
     */
    class CacheUpdateRunnable implements Runnable {
        volatile FutureTask<?> future;
        
        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Beginning cache update task");
            }
            CacheState updatedCache = null;
            try {
                // A task invalidated before it starts skips the database entirely.
                if (cacheUpdateFuture == future) {
                    TxManager txman = UDTxManagerLookup.get();
                    // Paired with forceEnd in the finally block, so the transaction is ended even
                    // when loading throws.
                    txman.forceBegin();
                    
                    Map<String, String> map;
                    try {
                        PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                                .getPropSheetForId(UUID.fromString(PROP_SHEET_ID));
                        
                        map = new HashMap<>();
                        // A later entry with the same name overwrites an earlier one in the map.
                        for (PropValue v : propSheet.getPropValueList()) {
                            map.put(v.getName(), v.getValue());
                        }
                        // Made read-only so that readers sharing the snapshot without locks cannot
                        // alter it.
                        map = Collections.unmodifiableMap(map);
                        
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    
                    // Stamped after commit; CacheState.isExpired uses this timestamp.
                    updatedCache = new CacheState(map, System.currentTimeMillis());
                }
            }
            finally {
                // This block runs even after an exception, so a still-current task always clears
                // its registration and a later updateCache can start a new reload. A failed load
                // leaves the old snapshot in place.
                boolean cacheUpdated = false;
                synchronized (cacheUpdateLock) {
                    // Rechecked under the lock because invalidateCache may have run during the
                    // load.
                    if (cacheUpdateFuture == future) {
                        if (updatedCache != null) {
                            cache = updatedCache;
                            cacheUpdated = true;
                        }
                        cacheUpdateFuture = null;
                    }
                }
                if (log.isDebugEnabled()) {
                    if (cacheUpdated) {
                        log.debug("Cache update task completed and updated cache");
                    }
                    else {
                        log.debug("Cache update task completed without updating cache");
                    }
                }
            }
        }
    }
    
    /**
     * Pairs a settings map with its load time in milliseconds; both fields are final.
     */
    static class CacheState {
        final Map<String, String> map;
        final long lastUpdated;
        
        CacheState(Map<String, String> cache, long lastUpdated) {
            this.map = cache;
            this.lastUpdated = lastUpdated;
        }
        
        /**
         * A snapshot loaded at 10000 is expired at 15001 but not at 15000, because the comparison
         * is strict.
         */
        boolean isExpired(long nowMillis) {
            return nowMillis - lastUpdated > CACHE_TTL;
        }
    }

    public void restartMailService() {
        try {
            // Three checked exception types are logged and swallowed, so callers are not told the
            // restart failed; unchecked exceptions still propagate.
            UDeployServer.getInstance().restartEmailService();
        }
        catch (NotificationException e) {
            log.error("Error Restarting Email Service", e);
        }
        catch (JDOMException e) {
            log.error("Error Restarting Email Service", e);
        }
        catch (IOException e) {
            log.error("Error Restarting Email Service", e);
        }
    }
}
