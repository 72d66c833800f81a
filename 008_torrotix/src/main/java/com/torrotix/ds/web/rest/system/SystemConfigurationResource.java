/*
 * Serves REST endpoints under /system/configuration that read and change server-wide settings held
 * by the shared SystemConfiguration singleton, and also expose audit-log settings, the logging
 * configuration, installed patches, a zipped diagnostics bundle, per-URL request timings and
 * thread dumps. Reads turn the configuration into JSON through getBasicJSON or small hand-built
 * objects. Writes parse a JSON body in which a missing key means leave unchanged, apply setters
 * directly to the singleton, reschedule the cleanup events, and hand the mail and audit subsets to
 * saveMailConfiguration and updateAuditLogSettings. Most endpoints first assert a named permission
 * through SecuritySchemaHelper. The diagnostics download stages files in temporary locations and
 * assembles them with addDirectoryToZip and addFileToZip.
 */
package com.torrotix.ds.web.rest.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ThreadDump;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.cleanup.ArtifactCleanupScheduledEvent;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.subsys.system.PatchDetails;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.logs.RequestAuditEntryResource;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.TransactionException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Web API for settings.
 *
 */
@Path("/system/configuration")
public class SystemConfigurationResource
extends AbstractResource<SystemConfiguration> {
    /**
     * Only downloadDiagnosticsFile uses this logger, to report cleanup failures in its finally
     * block without replacing the method's own outcome.
     */
    private static final Logger log = Logger.getLogger(SystemConfigurationResource.class);

    /**
     * Builds a new resource on every call instead of returning a shared one; the class keeps no
     * per-request state, only this logger and a constant name.
     */
    public static SystemConfigurationResource getInstance() {
        return new SystemConfigurationResource();
    }

    /**
     * File name the browser is offered when a thread dump is downloaded; makeDownload escapes any
     * double quotes in it before it goes into the header.
     */
    private final String THREAD_DUMP_FILE_NAME = "threadDump.txt";
    
    /**
     * Maps the full settings object to a flat JSON object whose keys match those that
     * saveSystemConfiguration reads back, so a client can post the same shape it received.
     * Optional references (artifact agent, WinRS agent, integration tag) are left out entirely
     * when unset rather than sent as null.
     */
    @Override
    protected JSONObject getBasicJSON(SystemConfiguration systemConfiguration)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("externalURL", systemConfiguration.getExternalURL());
        result.put("externalUserURL", systemConfiguration.getExternalUserURL());
        // Integer division by 1000 truncates, so a stored value of 300000 is sent as 300 and 1500
        // is sent as 1.
        result.put("repoAutoIntegrationPeriod", systemConfiguration
                .getRepoAutoIntegrationPeriod() / 1000L);
        result.put("deployMailHost", systemConfiguration.getDeployMailHost());
        // The stored password is never returned; a client that posts the form back unchanged sends
        // this mask, which saveMailConfiguration skips as no change.
        result.put("deployMailPassword", "****");
        result.put("deployMailPort", systemConfiguration.getDeployMailPort());
        result.put("deployMailSecure", systemConfiguration.getDeployMailSecure());
        result.put("deployMailSender", systemConfiguration.getDeployMailSender());
        result.put("deployMailUsername", systemConfiguration.getDeployMailUsername());
        result.put("snapshotDaysToKeep", systemConfiguration.getSnapshotCleanupDaysToKeep());
        result.put("cleanupHourOfDay", systemConfiguration.getArtifactCleanupHourOfDay());
        result.put("cleanupDaysToKeep", systemConfiguration.getArtifactCleanupDaysToKeep());
        result.put("cleanupCountToKeep", systemConfiguration.getArtifactCleanupCountToKeep());
        result.put("cleanupArchivePath", systemConfiguration.getArtifactCleanupArchivePath());
        result.put("historyCleanupHour", systemConfiguration.getHistoryCleanupHourOfDay());
        result.put("historyCleanupMinute", systemConfiguration.getHistoryCleanupMinutesOfHour());
        result.put("historyCleanupDaysToKeep", systemConfiguration.getHistoryCleanupDaysToKeep());
        result.put("historyCleanupDuration", systemConfiguration.getHistoryCleanupDuration());
        result.put("historyCleanupEnabled", systemConfiguration.isHistoryCleanupEnabled());
        result.put("auditLogReadEntriesEnabled", systemConfiguration.isAuditLogReadEntriesEnabled());
        result.put("auditLogCleanupEnabled", systemConfiguration.isAuditLogCleanupEnabled());
        result.put("auditLogCleanupHour", systemConfiguration.getAuditLogCleanupHour());
        result.put("auditLogCleanupMinute", systemConfiguration.getAuditLogCleanupMinute());
        result.put("auditLogRetentionLength", systemConfiguration.getAuditLogRetentionLength());
        result.put("enableInactiveLinks", systemConfiguration.isEnableInactiveLinks());
        result.put("enablePromptOnUse", systemConfiguration.isEnablePromptOnUse());
        result.put("enableAllowFailure", systemConfiguration.isEnableAllowFailure());
        result.put("validateAgentIp", systemConfiguration.isValidateAgentIp());
        result.put("skipCollectPropertiesForExistingAgents", systemConfiguration
                .isSkipCollectPropertiesForExistingAgents());
        result.put("requireComplexPasswords", systemConfiguration.isRequireComplexPasswords());
        result.put("minimumPasswordLength", systemConfiguration.getMinumumPasswordLength());
        result.put("enableUIDebugging", systemConfiguration.isEnableUIDebugging());
        result.put("messageOfTheDay", systemConfiguration.getMessageOfTheDay());
        result.put("isCreateDefaultChildren", systemConfiguration.isCreateDefaultChildren());
        result.put("requireCommentForProcessChanges", systemConfiguration.isRequireCommentProcessChanges());
        result.put("requireProcessPromotionApproval", systemConfiguration.isRequireProcessPromotionApproval());
        result.put("failProcessesWithUnresolvedProperties", systemConfiguration.isFailProcessesWithUnresolvedProperties());
        result.put("enforceDeployedVersionIntegrity", systemConfiguration.isEnforceDeployedVersionIntegrity());
        result.put("copyToCodestation", systemConfiguration.isCopyToCodestation());
        result.put("discoveryExpiry", systemConfiguration.getDiscoveryTokenExpiry());
        result.put("configureExpiry", systemConfiguration.getConfigureTokenExpiry());
        result.put("importExpiry", systemConfiguration.getImportTokenExpiry());
        result.put("pluginStepExpiry", systemConfiguration.getPluginStepTokenExpiry());
        result.put("useDefaultATRIfNotSpecified", systemConfiguration.isUseDefaultATRIfNotSpecified());
        // Both the id and the name are emitted for the artifact agent, while the WinRS agent below
        // gets only its id and the tag only its name.
        Agent agent = systemConfiguration.getArtifactAgent();
        if (agent != null) {
            result.put("artifactAgent", agent.getId());
            result.put("artifactAgentName", agent.getName());
        }
        Agent winRSAgent = systemConfiguration.getWinRSAgent();
        if (winRSAgent != null) {
            result.put("winRSAgent", winRSAgent.getId());
        }
        Tag tag = systemConfiguration.getIntegrationTag();
        if (tag != null) {
            result.put("integrationTag", tag.getName());
        }
        // License types are sent as display strings, not enum constant names, so these two values
        // cannot be fed back into an enum lookup.
        result.put("serverLicenseType", systemConfiguration.getServerLicenseType().getDisplayString());
        result.put("serverLicenseBackupType", systemConfiguration.getServerLicenseBackupType().getDisplayString());
        String rclServerUrl = systemConfiguration.getRclServerUrl();
        // The "#DEVMODE#" marker is reported as an empty string; posting that empty value back
        // leaves the stored URL alone, because the save path ignores empty URLs.
        if ("#DEVMODE#".equals(rclServerUrl)) {
            rclServerUrl = "";
        }
        result.put("rclServerUrl", rclServerUrl);
        // These last four values come from the shared singleton and TranslateUtil rather than from
        // the argument, so they reflect live server state whichever object is passed in.
        result.put("agentAutoLicense", SystemConfiguration.getInstance().getAgentAutoLicense());
        result.put("defaultLocale", TranslateUtil.getDefaultLocale());
        result.put("defaultSnapshotLockType", SystemConfiguration.getInstance().getDefaultSnapshotLockType());
        result.put("envCompPropsOverrideEnvProps", SystemConfiguration.getInstance().shouldEnvCompPropsOverrideEnvProps());
        return result;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getSystemConfiguration()
    throws Exception {
        // The permission check runs before anything is read, so a denied caller gets the
        // assertion's exception and no settings; the inherited toJSON does the serialization.
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");
        
        return toJSON(SystemConfiguration.getInstance());
    }
    
    @GET
    @Path("/propSheet")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getSystemPropSheet()
    throws Exception {
        // This read is guarded by the broader "Settings Tab" action, not by "View Basic System
        // Settings".
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        // Serialization of the system property sheet is delegated to PropSheetResource, with
        // JSONOutputType.ALL requesting every output section.
        return PropSheetResource.getInstance().toJSON(
            getSystemPropertyFactory().getSystemPropSheet(),
            new JSONOutputType[] { JSONOutputType.ALL });
    }

    @PUT
    public void saveSystemConfiguration(
            String input)
            throws Exception {
        // Partial update: every key that is missing or null leaves its setting untouched, so
        // clients may send only the fields they change.
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");

        // Malformed input throws JSONException here, before any setting has been touched.
        JSONObject submittedJson = new JSONObject(input);
        String externalURL =
                JSONUtilities.getStringFromJsonObject(submittedJson, "externalURL");
        String externalUserURL =
                JSONUtilities.getStringFromJsonObject(submittedJson, "externalUserURL");
        Long repoAutoIntegrationPeriod =
                JSONUtilities.getLongFromJsonObject(submittedJson, "repoAutoIntegrationPeriod");
        Integer snapshotDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson,
                "snapshotDaysToKeep");
        Integer cleanupHourOfDay =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupHourOfDay");
        Integer cleanupDaysToKeep =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        Integer cleanupCountToKeep =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        String cleanupArchivePath =
                JSONUtilities.getStringFromJsonObject(submittedJson, "cleanupArchivePath");
        Integer historyCleanupHour =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "historyCleanupHour");
        Integer historyCleanupMinute =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "historyCleanupMinute");
        Integer historyCleanupDuration =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "historyCleanupDuration");
        Integer historyCleanupDaysToKeep =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "historyCleanupDaysToKeep");
        Boolean historyCleanupEnabled =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "historyCleanupEnabled");
        Boolean auditLogReadEntriesEnabled =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "auditLogReadEntriesEnabled");
        Boolean auditLogCleanupEnabled =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "auditLogCleanupEnabled");
        Integer auditLogCleanupHour =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogCleanupHour");
        Integer auditLogCleanupMinute =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogCleanupMinute");
        Integer auditLogRetentionLength =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogRetentionLength");
        Boolean enableInactiveLinks =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableInactiveLinks");
        Boolean enablePromptOnUse =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "enablePromptOnUse");
        Boolean enableAllowFailure =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableAllowFailure");
        Boolean requireComplexPasswords =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireComplexPasswords");
        Boolean validateAgentIp = 
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "validateAgentIp");
        Boolean skipCollectPropertiesForExistingAgents = 
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "skipCollectPropertiesForExistingAgents");
        Integer minimumPasswordLength =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "minimumPasswordLength");
        String rclServerUrl =
                JSONUtilities.getStringFromJsonObject(submittedJson, "rclServerUrl");
        Boolean enableUIDebugging =
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableUIDebugging");
        String messageOfTheDay =
                JSONUtilities.getStringFromJsonObject(submittedJson, "messageOfTheDay");
        Boolean isCreateDefaultChildren = JSONUtilities.getBooleanFromJsonObject(submittedJson, 
                "isCreateDefaultChildren");
        Boolean requireCommentProcessChanges = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireCommentForProcessChanges");
        Boolean requireProcessPromotionApproval = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireProcessPromotionApproval");
        Boolean enforceVersionIntegrity = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enforceDeployedVersionIntegrity");
        Boolean copyToCodestation = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "copyToCodestation");
        Boolean agentAutoLicense = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "agentAutoLicense");
        Boolean failProcessesWithUnresolvedProperties = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "failProcessesWithUnresolvedProperties");
        Boolean envCompPropsOverrideEnvProps = JSONUtilities.getBooleanFromJsonObject(submittedJson, "envCompPropsOverrideEnvProps");
        String defaultLocaleString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultLocale");
        String defaultSnapshotLockTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultSnapshotLockType");
        Long discoveryExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "discoveryExpiry");
        Long configureExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "configureExpiry");
        Long importExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "importExpiry");
        Long pluginStepExpiry = JSONUtilities.getLongFromJsonObject(submittedJson, "pluginStepExpiry");
        Boolean useDefaultATRIfNotSpecified = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useDefaultATRIfNotSpecified");
        
        // The tag name is checked before any setter runs, so an unknown tag rejects the whole
        // request with the configuration unchanged; an empty name skips the check.
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");
        if(tagName != null && tagName.length() > 0) {
            if(getTagFactory().getTagForName(Agent.class, tagName) == null) {
                throw new TranslatableException("No tag with the name: %s", tagName);
            }
        }

        // Setters act directly on the shared singleton, so every change below is visible to other
        // readers in this process as soon as it is made.
        SystemConfiguration config = SystemConfiguration.getInstance();
        if (externalURL != null) {
            config.setExternalURL(externalURL);
        }

        if (externalUserURL != null) {
            config.setExternalUserURL(externalUserURL);
        }
        
        if (repoAutoIntegrationPeriod != null) {
            config.setRepoAutoIntegrationPeriod(repoAutoIntegrationPeriod);
        }
        
        // Mail settings are handled separately; by the time later steps run, the mail service may
        // already have been restarted with the new values.
        saveMailConfiguration(config, submittedJson);
        
        if (snapshotDaysToKeep != null) {
            config.setSnapshotCleanupDaysToKeep(snapshotDaysToKeep);
        }
        
        if (cleanupHourOfDay != null) {
            config.setArtifactCleanupHourOfDay(cleanupHourOfDay);
        }
        
        if (cleanupDaysToKeep != null) {
            config.setArtifactCleanupDaysToKeep(cleanupDaysToKeep);
        }

        if (cleanupCountToKeep != null) {
            config.setArtifactCleanupCountToKeep(cleanupCountToKeep);
        }
        
        if (cleanupArchivePath != null) {
            config.setCleanupArchivePath(cleanupArchivePath);
        }
        
        // Rescheduling happens after all artifact cleanup fields are applied, so the next event
        // uses the new hour; it runs on every save, even when none of those fields changed.
        ArtifactCleanupScheduledEvent.scheduleNextEvent();
        
        if (historyCleanupHour != null) {
            config.setHistoryCleanupHourOfDay(historyCleanupHour);
        }
        
        if (historyCleanupMinute != null) {
            config.setHistoryCleanupMinutesOfHour(historyCleanupMinute);
        }
        
        if (historyCleanupDaysToKeep != null) {
            config.setHistoryCleanupDaysToKeep(historyCleanupDaysToKeep);
        }
        
        if (historyCleanupDuration != null) {
            config.setHistoryCleanupDuration(historyCleanupDuration);
        }
        
        if (historyCleanupEnabled != null) {
            config.setHistoryCleanupEnabled(historyCleanupEnabled);
        }
        
        // Same rule as the artifact cleanup: reschedule only after every history cleanup field has
        // been written, and do it unconditionally.
        HistoryCleanupScheduledEvent.scheduleNextEvent();
        // Audit settings go through the shared helper, which also demands "Manage Audit Log" when
        // a value really changes; if that check fails, the exception ends this method and every
        // setting after this point in the payload is left unapplied.
        updateAuditLogSettings(
            auditLogReadEntriesEnabled,
            auditLogCleanupEnabled,
            auditLogCleanupHour,
            auditLogCleanupMinute,
            auditLogRetentionLength);
        
        // booleanValue unboxing is reached only after the null test, so a missing key can never
        // cause a NullPointerException here.
        if (enableInactiveLinks != null) {
            config.setEnableInactiveLinks(enableInactiveLinks.booleanValue());
        }
        
        if (enablePromptOnUse != null) {
            config.setEnablePromptOnUse(enablePromptOnUse.booleanValue());
        }
        
        if (enableAllowFailure != null) {
            config.setEnableAllowFailure(enableAllowFailure.booleanValue());
        }
        
        if (requireComplexPasswords != null) {
            config.setRequireComplexPasswords(requireComplexPasswords);
        }
        
        if (minimumPasswordLength != null) {
            config.setMinimumPasswordLength(minimumPasswordLength);
        }
        
        if (validateAgentIp != null) {
            config.setValidateAgentIp(validateAgentIp);
        }
        
        if (skipCollectPropertiesForExistingAgents != null) {
            config.setSkipCollectPropertiesForExistingAgents(skipCollectPropertiesForExistingAgents);
        }
        
        if (enableUIDebugging != null) {
            config.setEnableUIDebugging(enableUIDebugging);
        }
        
        if(messageOfTheDay != null){
            config.setMessageOfTheDay(messageOfTheDay);
        }
        
        if (isCreateDefaultChildren != null) {
            config.setCreateDefaultChildren(isCreateDefaultChildren);
        }
        
        if (requireCommentProcessChanges != null) {
            config.setRequireCommentProcessChanges(requireCommentProcessChanges);
        }
        
        if (requireProcessPromotionApproval != null) {
            config.setRequireProcessPromotionApproval(requireProcessPromotionApproval);
        }
        
        if (enforceVersionIntegrity != null) {
            config.setEnforceDeployedVersionIntegrity(enforceVersionIntegrity);
        }
        
        if (copyToCodestation != null) {
            config.setCopyToCodestation(copyToCodestation);
        }

        if (failProcessesWithUnresolvedProperties != null) {
            config.setFailProcessesWithUnresolvedProperties(failProcessesWithUnresolvedProperties);
        }
        
        if (envCompPropsOverrideEnvProps != null) {
            config.setEnvCompPropsOverrideEnvProps(envCompPropsOverrideEnvProps);
        }
        
        if (discoveryExpiry != null) {
            config.setDiscoveryTokenExpiry(discoveryExpiry);
        }
        
        if (configureExpiry != null) {
            config.setConfigureTokenExpiry(configureExpiry);
        }
        
        if (importExpiry != null) {
            config.setImportTokenExpiry(importExpiry);
        }
        
        if (pluginStepExpiry != null) {
            config.setPluginStepTokenExpiry(pluginStepExpiry);
        }
        
        if (useDefaultATRIfNotSpecified != null) {
            config.setUseDefaultATRIfNotSpecified(useDefaultATRIfNotSpecified);
        }
            
        boolean useTagForImports = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "useTagForIntegration"));
        if (useTagForImports) {
            // ObjectUtils.equals treats two nulls as equal, so resubmitting the tag already in use
            // skips the access check and keeps the current artifact agent.
            Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
            if (!ObjectUtils.equals(tag, config.getIntegrationTag())) {
                // Only a new, non-null tag needs canAssignTag; switching to no tag bypasses that
                // check.
                if (tag!= null && !SourceConfigExecutionService.getInstance().canAssignTag(tag)) {
                    throw new TranslatableException("For the following tag: %s. "+
                            "Either no agent is using the tag or you do not have "+
                            "write access to all agents using the tag.", tagName);
                }
    
                // An integration tag and an artifact agent are kept mutually exclusive: picking a
                // tag clears the agent, and the else branch clears the tag when an agent is
                // resolved.
                config.setIntegrationTag(tagName);
                config.setArtifactAgent(null);
            }
        }
        else {
            // The value may be an agent name or an id; an empty or missing value leaves both the
            // agent and the tag exactly as they were.
            String artifactAgentNameOrId = JSONUtilities.getStringFromJsonObject(submittedJson, "artifactAgent");
            if (!StringUtils.isEmpty(artifactAgentNameOrId)) {
                AgentParam agentParam = new AgentParam(artifactAgentNameOrId);
                Agent artifactAgent;
                // The lookup runs as the system user so the agent resolves whatever the caller's
                // rights; the finally block restores the caller's identity even if the lookup
                // throws, so the thread never keeps the system identity.
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    artifactAgent = agentParam.getValue();
                }
                finally {
                    UserLookup.setUser(user);
                }

                // An unresolved agent changes nothing. assertRead runs under the caller's own
                // identity and only when the agent differs, so re-saving the current agent needs
                // no read access, yet the tag is still cleared.
                if (artifactAgent != null) {
                    Agent existingArtifactAgent = config.getArtifactAgent();
                    if (!ObjectUtils.equals(existingArtifactAgent, artifactAgent)) {
                        artifactAgent.assertRead();
                        config.setArtifactAgent(artifactAgent);
                    }
                    config.setIntegrationTag(null);
                }
            }
        }

        // An empty or missing value leaves the WinRS agent as is; the exact, case-sensitive text
        // "NONE" clears it; anything else is resolved as a name or id.
        String winRSAgentIdOrName = JSONUtilities.getStringFromJsonObject(submittedJson, "winRSAgent");
        if (!StringUtils.isEmpty(winRSAgentIdOrName)) {
            if (winRSAgentIdOrName.equals("NONE")) {
                config.setWinRSAgent(null);
            }
            else {
                // Same system-user resolution and restore-in-finally pattern as the artifact agent
                // lookup above.
                AgentParam winRSAgentParam = new AgentParam(winRSAgentIdOrName);
                Agent winRSAgent;
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    winRSAgent = winRSAgentParam.getValue();
                }
                finally {
                    UserLookup.setUser(user);
                }
    
                if (winRSAgent != null) {
                    Agent existingWinRSAgent = config.getWinRSAgent();
                    if (!ObjectUtils.equals(existingWinRSAgent, winRSAgent)) {
                        winRSAgent.assertRead();
                        config.setWinRSAgent(winRSAgent);
                    }
                }
            }
        }

        // Acts only on a non-empty URL that differs from the stored one. When the current license
        // type is SERVER_AUTHORIZED or SERVER_PVU, the primary license and, unless it is NONE, the
        // backup license are released while the old URL is still stored; only then is the new URL
        // saved and reconnect called.
        String currentUrl = config.getRclServerUrl();
        if (!StringUtils.isEmpty(rclServerUrl) && !StringUtils.equals(rclServerUrl, currentUrl)) {
            UCDLicenseType currentLicenseType = config.getServerLicenseType();
            if (currentLicenseType == UCDLicenseType.SERVER_AUTHORIZED || currentLicenseType == UCDLicenseType.SERVER_PVU) {
                LicenseServiceLookup.getLicenseUtil().unlicenseServer(config.getServerUniqueId(), currentLicenseType);
                UCDLicenseType serverLicenseBackupType = config.getServerLicenseBackupType();
                if (serverLicenseBackupType != UCDLicenseType.NONE) {
                    LicenseServiceLookup.getLicenseUtil().unlicenseServer(config.getServerUniqueId(), serverLicenseBackupType);
                }
            }
            config.setRclServerUrl(rclServerUrl);
            LicenseServiceLookup.getLicenseUtil().reconnect();
        }
        
        if (agentAutoLicense != null) {
            config.setAgentAutoLicense(agentAutoLicense.booleanValue());
        }
        
        // The string must equal a supported locale's toString exactly, for example "en_US" for
        // Locale.US; unsupported strings are ignored without error, and a locale already in use is
        // not set again.
        if (defaultLocaleString != null) {
            for (Locale locale: ServerConstants.SUPPORTED_LOCALES) {
                if (locale.toString().equals(defaultLocaleString)
                    && !ObjectUtils.equals(TranslateUtil.getDefaultLocale(), locale)) {
                    
                    config.setDefaultLocale(locale);
                }
            }
        }

        // valueOf needs the exact constant name and throws IllegalArgumentException otherwise; as
        // the last step, such a failure leaves every earlier setting applied.
        if (defaultSnapshotLockTypeString != null) {
            Snapshot.SnapshotLockType type = Snapshot.SnapshotLockType.valueOf(defaultSnapshotLockTypeString);
            config.setDefaultSnapshotLockType(type);
        }

    }

    /**
     * @param cfg the system configuration to edit
     * @param json the JSON with changes
     */
    private void saveMailConfiguration(SystemConfiguration cfg, JSONObject json) {
        // Reads six optional mail keys, replaces each stored value only when the key is present
        // and differs, and restarts the mail service at most once at the end, so an unchanged
        // resubmission causes no restart.
        String host = JSONUtilities.getStringFromJsonObject(json, "deployMailHost"); 
        Long port = JSONUtilities.getLongFromJsonObject(json, "deployMailPort");
        Boolean secure = JSONUtilities.getBooleanFromJsonObject(json, "deployMailSecure");
        String username = JSONUtilities.getStringFromJsonObject(json, "deployMailUsername");
        String password = JSONUtilities.getStringFromJsonObject(json, "deployMailPassword");
        String sender = JSONUtilities.getStringFromJsonObject(json, "deployMailSender");
        
        boolean restartMailService = false;
        
        // A null host makes equals return false, and the host != null guard then stops it from
        // clearing the value; an empty string, though, counts as a real change. Username and
        // sender follow the same rule.
        if (!cfg.getDeployMailHost().equals(host) && (host != null)) {
            cfg.setDeployMailHost(host);
            restartMailService = true;
        }

        // Ports are compared as primitive longs, so a stored 25 against a submitted 25 is no
        // change and triggers no restart.
        if (port != null && cfg.getDeployMailPort() != port.longValue()) {
            cfg.setDeployMailPort(port);
            restartMailService = true;
        }

        if (secure != null && cfg.getDeployMailSecure() != secure.booleanValue()) {
            cfg.setDeployMailSecure(secure);
            restartMailService = true;
        }

        if (!cfg.getDeployMailUsername().equals(username) && (username != null)) {
            cfg.setDeployMailUsername(username);
            restartMailService = true;
        }
                
        // "****" is the masked placeholder, not a new password
        if (password != null 
                && !"****".equals(password) 
                && !cfg.getDecryptedDeployMailPassword().equals(password)) {
            // The comparison is made against the decrypted stored password, so resubmitting the
            // same plain text is not treated as a change.
            cfg.setDeployMailPassword(password);
            restartMailService = true;
        }
        
        if (!cfg.getDeployMailSender().equals(sender) && (sender != null)) {
            cfg.setDeployMailSender(sender);
            restartMailService = true;
        }
        
        // Restarting once after all six checks avoids one restart per changed field.
        if (restartMailService) {
            cfg.restartMailService();
        }
    }
    
    @POST
    @Path("enableUIDebugging/{enabled}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response enableUIDebugging(@PathParam("enabled") boolean enabled)
    throws Exception {
        // The current value is read through getSystemConfiguration, which asserts "View Basic
        // System Settings"; a save, and its "Edit Basic System Settings" check, happens only when
        // the value differs.
        JSONObject originalSettings = getSystemConfiguration();
        JSONObject jsonToSend = new JSONObject();
        
        boolean originalValue = originalSettings.getBoolean("enableUIDebugging");
        if (originalValue != enabled) {
            // The single-key payload leaves all other settings unchanged, although
            // saveSystemConfiguration still reschedules the artifact and history cleanup events.
            jsonToSend.put("enableUIDebugging", enabled);
            saveSystemConfiguration(jsonToSend.toString());
        }
        
        // Returns 200 with no body whether or not anything changed.
        return Response.ok().build();
    }

    @GET
    @Path("auditLogSettings")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getAuditLogSettings()
    throws JSONException {
        // Returns only the five audit-log keys, read from the singleton, under the same view
        // permission as the full settings.
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");
        
        JSONObject result = new JSONObject();
        result.put("auditLogReadEntriesEnabled",
                SystemConfiguration.getInstance().isAuditLogReadEntriesEnabled());
        result.put("auditLogCleanupHour", SystemConfiguration.getInstance().getAuditLogCleanupHour());
        result.put("auditLogCleanupMinute", SystemConfiguration.getInstance().getAuditLogCleanupMinute());
        result.put("auditLogCleanupEnabled", SystemConfiguration.getInstance().isAuditLogCleanupEnabled());
        result.put("auditLogRetentionLength", SystemConfiguration.getInstance().getAuditLogRetentionLength());
        return result;
    }

    @PUT
    @Path("auditLogSettings")
    public void saveAuditLogSettings(String input)
    throws JSONException {
        // The edit permission is required even for a request that changes nothing; "Manage Audit
        // Log" is asserted as well, inside updateAuditLogSettings, only when a value changes.
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");

        JSONObject submittedJson = new JSONObject(input);
        
        Boolean auditLogReadEntriesEnabled =
            JSONUtilities.getBooleanFromJsonObject(submittedJson, "auditLogReadEntriesEnabled");
        Boolean auditLogCleanupEnabled =
            JSONUtilities.getBooleanFromJsonObject(submittedJson, "auditLogCleanupEnabled");
        Integer auditLogCleanupHour =
            JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogCleanupHour");
        Integer auditLogCleanupMinute =
            JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogCleanupMinute");
        Integer auditLogRetentionLength =
            JSONUtilities.getIntegerFromJsonObject(submittedJson, "auditLogRetentionLength");

        updateAuditLogSettings(
            auditLogReadEntriesEnabled,
            auditLogCleanupEnabled,
            auditLogCleanupHour,
            auditLogCleanupMinute,
            auditLogRetentionLength);
    }
    
    @GET
    @Path("/logconfig")
    @Produces({MediaType.TEXT_PLAIN})
    public Response getLog4JConfiguration()
    throws Exception {
        // The permission check comes before the disabled flag, so an unauthorized caller gets a
        // permission failure rather than a 404 even when the panel is off.
        SecuritySchemaHelper.getInstance().assertAction("Manage Logging Settings");        
        // A disabled logging panel is reported as 404 Not Found instead of returning the
        // configuration text.
        if (SystemConfiguration.getInstance().getIsLog4jUIPanelDisabled()) {
            return Response.status(Response.Status.NOT_FOUND).build(); 
        }

        return Response.ok(SystemConfiguration.getInstance().getLog4JConfiguration()).build();
    }
    
    @GET
    @Path("/patches")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getSystemPatches() {
        // Builds a tree for the UI: one node per patch whose children are the entries inside it,
        // plus an optional "Conflicts" node listing clashing names and the patches involved.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        try  {
            JSONArray result = new JSONArray();
            File patchesDir = SystemConfiguration.getInstance().getPatchesDir();

            // PatchDetails reads the patches directory; its time map is keyed by the same relative
            // path as the children map, which is why both lookups below use patchRelativePath.
            PatchDetails patchDetails = new PatchDetails(patchesDir);
            Map<String, Long> timeMap = patchDetails.getPatchTimeMap();

            for (Map.Entry<String, List<String>> entry : patchDetails
                    .getPatchChildrenMap().entrySet()) {
                String patchRelativePath = entry.getKey();
                JSONObject json = new JSONObject();
                // Ids are random on every request, so they identify nodes within one response only
                // and are not stable across calls.
                json.put("id", UUID.randomUUID());
                // The last four characters are cut from the name, so "fix-a.jar" is shown as
                // "fix-a".
                json.put("name", patchRelativePath.substring(0, patchRelativePath.length() - 4));
                json.put("time", timeMap.get(patchRelativePath));
                
                JSONArray children = new JSONArray();
                for (String jarContent : entry.getValue()) {
                    JSONObject child = new JSONObject();
                    child.put("name", jarContent);
                    child.put("id", UUID.randomUUID());
                    // Children have no time of their own; each reuses its parent patch's time.
                    child.put("time", timeMap.get(patchRelativePath));
                    children.put(child);
                }
                
                json.put("children", children);
                result.put(json);
            }
            
            // The Conflicts node is built first but appended only when at least one conflict
            // exists; its label goes through TranslateUtil.
            JSONObject conflicts = new JSONObject();
            conflicts.put("name", TranslateUtil.getInstance().getValue("Conflicts"));
            conflicts.put("id", UUID.randomUUID());
            
            JSONArray childConflicts = new JSONArray();
            for (Map.Entry<String, List<String>> entry : patchDetails.getConflicts().entrySet()) {
                String conflictName = entry.getKey();
                JSONObject conflictJson = new JSONObject();
                conflictJson.put("id", UUID.randomUUID());
                conflictJson.put("name", conflictName);
                JSONArray conflictChildren = new JSONArray();
                for (String jar : entry.getValue()) {
                    JSONObject jarJSON = new JSONObject();
                    // Conflicting jar names are trimmed the same way, so "lib-x.jar" becomes
                    // "lib-x".
                    jarJSON.put("name", jar.substring(0, jar.length() - 4));
                    jarJSON.put("id", UUID.randomUUID());
                    conflictChildren.put(jarJSON);
                }
                
                conflictJson.put("children", conflictChildren);
                childConflicts.put(conflictJson);
            }
            
            if (childConflicts.length() > 0) {
                conflicts.put("children", childConflicts);
                result.put(conflicts);
            }

            return result;
        }
        catch (IOException e) {
            // Checked IOException and JSONException are wrapped in Hibernate's unchecked
            // TransactionException, so the endpoint declares no checked exceptions.
            throw new TransactionException("Exception gathering patches", e);
        }
        catch (JSONException e) {
            throw new TransactionException("Exception gathering patches", e);
        }
    }
    
    @PUT
    @Path("/logconfig")
    public void saveLogConfig(
            String input)
    throws Exception {
        // When the panel is disabled, the method returns normally without checking permission or
        // parsing input, so the caller sees success while nothing is saved.
        if (!SystemConfiguration.getInstance().getIsLog4jUIPanelDisabled()) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Logging Settings");        
            JSONObject submittedJson = new JSONObject(input);
            String logconfig =
                JSONUtilities.getStringFromJsonObject(submittedJson, "logconfig");
            SystemConfiguration.getInstance().saveLog4JConfiguration(logconfig);
        }
    }
    
    @GET
    @Path("/diagnosticsFile")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response downloadDiagnosticsFile()
    throws Exception {
        // Builds a zip of logs, configuration files, patches and generated database reports, then
        // returns it as a download.
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");

        Response response = null;

        ZipArchiveOutputStream zos = null;
        File diagnosticsFile = null;
        // The name uses the yyyyMMdd-HHmm pattern in the JVM default time zone; it serves both as
        // the download name and as the single root folder inside the archive.
        String fileName = "ucd-diagnostics-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());

        // Reserves a unique temporary name; at this point it is an ordinary file, not a directory.
        File diagnosticDir = File.createTempFile("ucd-diagnostics", "dir");
        try {
            // The temporary zip name ends in fileName plus ".zip"; entries are deflated at the
            // highest compression level.
            diagnosticsFile = File.createTempFile("temp-", fileName + ".zip");
            zos = new ZipArchiveOutputStream(diagnosticsFile);
            zos.setMethod(ZipArchiveOutputStream.DEFLATED);
            zos.setLevel(Deflater.BEST_COMPRESSION);

            // Relative paths resolve against the process working directory; missing files are
            // skipped by addFileToZip, and a directory that cannot be listed adds nothing.
            File varLogDirectory = new File("../var/log");
            addDirectoryToZip(varLogDirectory, "logs", zos, fileName, null);
            
            File installedVersionFile = new File("../conf/installed.version");
            addFileToZip(installedVersionFile, "conf", zos, fileName);

            File installedPropertiesFile = new File("../conf/server/installed.properties");
            addFileToZip(installedPropertiesFile, "conf/server", zos, fileName);
            
            File activeMqXmlFile = new File("../conf/server/activemq.xml");
            addFileToZip(activeMqXmlFile, "conf/server", zos, fileName);
            
            File rclLogConfigFile = new File("../conf/server/RCL_Log_Config.txt");
            addFileToZip(rclLogConfigFile, "conf/server", zos, fileName);
            
            File serverXmlFile = new File("../opt/tomcat/conf/server.xml");
            addFileToZip(serverXmlFile, "opt/tomcat/conf", zos, fileName);
            
            File webXmlFile = new File("../opt/tomcat/conf/web.xml");
            addFileToZip(webXmlFile, "opt/tomcat/conf", zos, fileName);
            
            // Patches are taken from the HA directory reported by ServerLayoutService, not from a
            // path relative to the working directory.
            File patchesDirectory = new File(ServerLayoutService.getInstance().getHaDir(), "patches");
            addDirectoryToZip(patchesDirectory, "patches", zos, fileName, null);
            
            File classpathConfFile = new File("../bin/classpath.conf");
            addFileToZip(classpathConfFile, "bin", zos, fileName);
            
            File setEnvFile = new File("../bin/set_env");
            addFileToZip(setEnvFile, "bin", zos, fileName);
            
            // Turns the staging path into a directory: the earlier placeholder file is deleted, a
            // fresh unique name is reserved, that file is deleted, and a directory of the same
            // name is created.
            diagnosticDir.delete();
            diagnosticDir = File.createTempFile("ucd-diagnostics", "dir");
            diagnosticDir.delete();
            diagnosticDir.mkdir();

            File recordCountsFile = new File(diagnosticDir, "recordCounts.json");
            // Record counts are written pretty-printed with an indent of 2 into the staging
            // directory.
            JSONArray recordCounts = getDiagnosticFactory().getRecordCounts();
            IO.writeTextFile(recordCountsFile, recordCounts.toString(2));
            
            Criteria longestCriteria = UDTxManagerLookup.get().getSession().createCriteria(RequestAuditEntry.class);
            // Thirty days in milliseconds is 30L*86400*1000 = 2,592,000,000, above the int maximum
            // of 2,147,483,647, so the long literal keeps the product from overflowing; "date" is
            // compared as epoch milliseconds.
            longestCriteria.add(Restrictions.gt("date", new Date().getTime() - 30L*86400*1000));
            // Keeps the 1000 slowest requests within that window, slowest first.
            longestCriteria.addOrder(Order.desc("duration"));
            longestCriteria.setMaxResults(1000);
            
            @SuppressWarnings("rawtypes")
            List longestResults = longestCriteria.list();
            File longestRequestsFile = new File(diagnosticDir, "longestRequestsLast30Days.json");
            // The raw Criteria result is cast without a check; it holds RequestAuditEntry rows
            // because the criteria was created for that class.
            JSONArray longestRequestsJson = new RequestAuditEntryResource()
            .toJSON((List<RequestAuditEntry>)longestResults);
            IO.writeTextFile(longestRequestsFile, longestRequestsJson.toString(2));
            
            // Unlike the previous query, there is no date filter here: simply the 5000 most recent
            // requests, newest first.
            Criteria recentCriteria = UDTxManagerLookup.get().getSession().createCriteria(RequestAuditEntry.class);
            recentCriteria.addOrder(Order.desc("date"));
            recentCriteria.setMaxResults(5000);
            
            @SuppressWarnings("rawtypes")
            List latestResults = recentCriteria.list();
            File latestRequestsFile = new File(diagnosticDir, "latest5000Requests.json");
            JSONArray latestRequestsJson = new RequestAuditEntryResource()
            .toJSON((List<RequestAuditEntry>)latestResults);
            IO.writeTextFile(latestRequestsFile, latestRequestsJson.toString(2));
            
            // All generated reports land under "diagnostics/" in the archive and are added only
            // after every report file has been written.
            addDirectoryToZip(diagnosticDir, "diagnostics", zos, fileName, null);
        }
        finally {
            // Cleanup runs even after a failure: the staging directory is deleted and the stream
            // closed, and each failure is logged and swallowed so it cannot replace the original
            // exception.
            try {
                IO.delete(diagnosticDir);
            }
            catch (Exception e) {
                log.warn("Failed to delete diagnostics staging directory", e);
            }

            if (zos != null) {
                try {
                    // Closing writes the zip's central directory; the archive cannot be read until
                    // this happens.
                    zos.close();
                }
                catch (Exception e) {
                    log.warn("Failed to close zip output stream", e);
                }
            }
        }
        // The zip has to outlive this method so it can be streamed to the client, so it is only
        // marked for removal when the JVM exits.
        diagnosticsFile.deleteOnExit();

        // The Content-disposition header carries both a plain filename and an RFC 5987 filename*
        // value, each URL-encoded as UTF-8, and the cache headers stop clients from reusing an old
        // bundle.
        Response.ResponseBuilder builder = Response.ok(diagnosticsFile, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\""
                        + URLEncoder.encode(fileName, "UTF-8") + ".zip\"; filename*=UTF-8''"
                        + URLEncoder.encode(fileName + ".zip", "UTF-8"));

        response = builder.build();

        return response;
    }
        
    @GET
    @Path("longestUrls")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getLongestUrls(
            @QueryParam("sortField") String sortField,
            @QueryParam("daysOfHistory") Integer daysOfHistory)
    throws JSONException {
        // Aggregates request durations per shortUrl over a time window and returns up to 30 URLs,
        // ordered by the chosen aggregate.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        // sortField goes straight into Order.desc, so it should name one of the projection aliases
        // below, such as avgDuration or count; the default ranks URLs by total time spent.
        if (sortField == null) {
            sortField = "sumDuration";
        }
        
        if (daysOfHistory == null) {
            daysOfHistory = 30;
        }
        Session session = UDTxManagerLookup.get().getSession();
        
        Criteria recentCriteria = session.createCriteria(RequestAuditEntry.class);
        // With the default of 30 days the cutoff is 86400000L*30 = 2,592,000,000 ms before now;
        // the long literal prevents int overflow, and 7 days would give 604,800,000 ms.
        recentCriteria.add(Restrictions.gt("date", new Date().getTime() - 86400000L*daysOfHistory.intValue()));
        recentCriteria.addOrder(Order.desc(sortField));
        recentCriteria.setMaxResults(30);
        
        // Grouping by shortUrl yields one row per URL carrying the five aggregates; setMaxResults
        // then limits the output to 30 groups after ordering.
        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.avg("duration").as("avgDuration"));
        projections.add(Projections.min("duration").as("minDuration"));
        projections.add(Projections.max("duration").as("maxDuration"));
        projections.add(Projections.sum("duration").as("sumDuration"));
        projections.add(Projections.count("duration").as("count"));
        projections.add(Projections.groupProperty("shortUrl"));

        recentCriteria.setProjection(projections);
        
        JSONArray result = new JSONArray();
        for (Object rawResult : recentCriteria.list()) {
            // Each row is an Object array in the same order the projections were added, so
            // reordering the projections requires changing these indexes.
            Object[] resultArray = (Object[]) rawResult;
            JSONObject urlData = new JSONObject();
            urlData.put("avgDuration", resultArray[0]);
            urlData.put("minDuration", resultArray[1]);
            urlData.put("maxDuration", resultArray[2]);
            urlData.put("sumDuration", resultArray[3]);
            urlData.put("count", resultArray[4]);
            urlData.put("shortUrl", resultArray[5]);
            
            result.put(urlData);
        }
        
        return result;
    }

    @GET
    @Path("threadDump")
    @Produces({MediaType.TEXT_PLAIN})
    public Response generateThreadDump(@QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) {
        // Requires "Manage Diagnostics"; fileDownload defaults to false, which shows the dump
        // inline as plain text.
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");
        Response response = createThreadDumpResponse(fileDownload, THREAD_DUMP_FILE_NAME);

        return response;
    }
    
    private Response createThreadDumpResponse(boolean fileDownload, String path) {
        // The dump is captured when the request is handled; the same no-cache headers apply
        // whether it is shown inline or downloaded.
        String entity = new ThreadDump().toString();
        Response.ResponseBuilder responseBuilder = Response.ok(entity).header("Pragma", "public").header("Cache-Control",
                "max-age=0");
        if (fileDownload) {
            makeDownload(responseBuilder, path);
        }
        Response response = responseBuilder.build();
        return response;
    }

    private void makeDownload(Response.ResponseBuilder builder, String fileName) {
        // Double quotes are backslash-escaped so they cannot end the quoted filename early; for
        // example a"b becomes a\"b.
        String header = "attachment; filename=\"" + fileName.replaceAll("\"", "\\\\\"") + "\"";
        builder.header("Content-disposition", header);
    }
    
    /**
     * Recursively copies every file beneath the directory into the zip; each subdirectory extends
     * the prefix, and empty directories produce no entries.
     */
    private void addDirectoryToZip(File directory, String prefix, ZipArchiveOutputStream zos, String fileName,
            List<String> excludes) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!matchesExclusionRegex(file, excludes)) {
                    if (file.isDirectory()) {
                        addDirectoryToZip(file, prefix + "/" + file.getName(), zos, fileName, excludes);
                    }
                    else {
                        // Entry paths are fileName/prefix/name; for example prefix "logs/sub" and
                        // file "a.log" become "<fileName>/logs/sub/a.log".
                        zos.putArchiveEntry(new ZipArchiveEntry(fileName + "/" + prefix + "/" + file.getName()));
                        IO.copy(file, zos);
                        zos.closeArchiveEntry();
                    }
                }
            }
        }
    }
    
    private void addFileToZip(File file, String prefix, ZipArchiveOutputStream zos, String fileName)
            throws IOException {
        // Null values, directories and missing files are skipped silently, so optional
        // configuration files can be requested without checking first.
        if ((file != null) && (!file.isDirectory()) && (file.exists())) {
            zos.putArchiveEntry(new ZipArchiveEntry(fileName + "/" + prefix + "/" + file.getName()));
            IO.copy(file, zos);
            zos.closeArchiveEntry();
        }
    }
    
    /**
     * String.matches must match the whole name: ".*\\.log" excludes "server.log", while "log"
     * alone does not. A matching directory is skipped with all of its contents. Every call in this
     * class passes null, which excludes nothing.
     */
    private boolean matchesExclusionRegex(File file, List<String> excludes) {
        boolean result = false;
        if (excludes != null) {
            for (String regex : excludes) {
                if (file.getName().matches(regex)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Writes each non-null audit setting and, only when at least one actually changed, asserts
     * "Manage Audit Log" and reschedules the cleanup event. The setters run before that permission
     * check.
     */
    private void updateAuditLogSettings(
        Boolean auditLogReadEntriesEnabled,
        Boolean auditLogCleanupEnabled,
        Integer auditLogCleanupHour,
        Integer auditLogCleanupMinute,
        Integer auditLogRetentionLength) {

        boolean isUpdated = false;
        SystemConfiguration config = SystemConfiguration.getInstance();

        if (auditLogReadEntriesEnabled != null) {
            // Once isUpdated is true, the || short-circuits and the comparison is skipped, but the
            // setter on the next line still runs.
            isUpdated = (isUpdated
                    || isUpdateToSetting(config.isAuditLogReadEntriesEnabled(), auditLogReadEntriesEnabled));
            config.setAuditLogReadEntriesEnabled(auditLogReadEntriesEnabled);
        }
        
        if (auditLogCleanupEnabled != null) {
            isUpdated =
                (isUpdated || isUpdateToSetting(config.isAuditLogCleanupEnabled(), auditLogCleanupEnabled));
            config.setAuditLogCleanupEnabled(auditLogCleanupEnabled);
        }
        
        if (auditLogCleanupHour != null) {
            isUpdated =
                (isUpdated || isUpdateToSetting(config.getAuditLogCleanupHour(), auditLogCleanupHour));
            config.setAuditLogCleanupHour(auditLogCleanupHour);
        }

        if (auditLogCleanupMinute != null) {
            isUpdated = 
                (isUpdated || isUpdateToSetting(config.getAuditLogCleanupMinute(), auditLogCleanupMinute));
            config.setAuditLogCleanupMinute(auditLogCleanupMinute);
        }

        if (auditLogRetentionLength != null) {
            isUpdated =
                (isUpdated || isUpdateToSetting(config.getAuditLogRetentionLength(), auditLogRetentionLength));
            config.setAuditLogRetentionLength(auditLogRetentionLength);
        }

        if (isUpdated) {
            // if any of the settings updated, then confirm the action is allowed.  but if nothing
            // updated, then don't require the permission.
            SecuritySchemaHelper.getInstance().assertAction("Manage Audit Log");
            // re-schedule the cleanup job.
            CleanupAuditLogsScheduledEvent.scheduleNextEvent();
        }
    }
    
    /**
     * A null update is never a change; otherwise the boxed values are compared with equals, so a
     * current 30 and an update of 30 count as unchanged.
     */
    private boolean isUpdateToSetting(Object current, Object update) {
        if (update != null && ! update.equals(current)) {
            return true;
        }
        return false;
    }
    
    /**
     * Each factory is fetched from FactoryLookup on every call rather than being cached in a
     * field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private DiagnosticFactory getDiagnosticFactory() {
        return FactoryLookup.getDiagnosticFactory();
    }
    
    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
