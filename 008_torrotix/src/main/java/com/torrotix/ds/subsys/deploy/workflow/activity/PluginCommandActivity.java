/*
 * Runs one plugin step inside a deployment workflow. The activity stores the step's configuration
 * as its own properties: the command id, the plugin inputs under a "p:" prefix, the working
 * directory, impersonation settings, the precondition and post-processing script ids, and an auth
 * token restriction. When execute runs, it opens a transaction and switches the thread's user to
 * the request's user. It then resolves every step input against the process property context,
 * creates a short-lived auth token, and either sends an agent command or queues a plugin task to
 * run after commit. The workflow later calls activityCompleted, activityFailed, cancel or
 * handleFault, and each of these deletes that token; failures also mark the property context.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyResolver;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.Features;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.DelayedPluginTask;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.automation.VFSPluginBackwardsCompatabilityHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.property_context.UnresolvedPropertyException;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PluginCommandActivity extends Activity implements WithPrecondition {
    private static final Logger LOG = Logger.getLogger(PluginCommandActivity.class);
    private static final long serialVersionUID = 0L;
    
    /**
     * Runtime property key under which execute records the id of the agent command or plugin
     * dialogue sent for this step.
     */
    static final String UCD_COMMAND_ID = "p:ucdCommandId";

    // property names
    public static final String COMMAND_ID = "pluginId";

    public static final String WORKING_DIR = "workingDir";
    /**
     * Property holding the resolved working directory with the context's secure values redacted;
     * execute sets it, the constructor does not.
     */
    public static final String MASKED_WORKING_DIR = "maskedWorkingDir";
    /**
     * Prefix for every activity property that carries a plugin step input. For example, a step
     * input "file" is stored as "p:file", and getUnfilledProperties, getFilledProperties and
     * execute all strip or add this prefix.
     */
    public static final String PROP_PREFIX = "p:";
    public static final String ALLOW_FAILURE = "allowFailure";

    public static final String POST_PROCESSING_SCRIPT = "postProcessingScript";
    public static final String AUTH_TOKEN_RESTRICTION = "authTokenRestriction";
    /**
     * Holds the restriction as JSON of the form {"verbToUrls":[{"verb":...,"url":...}]}. Snapshot
     * runs use this copy as it was when the activity was built, rather than reading the
     * restriction by id.
     */
    public static final String STASHED_AUTH_TOKEN_RESTRICTION = "cachedAuthTokenRestriction";

    public static final String USERNAME = "username";
    public static final String GROUP = "group";
    public static final String PASSWORD = "password";
    public static final String USE_SUDO = "useSudo";
    public static final String SHOW_HIDDEN = "showHidden";
    
    public static final String DELETED_COMMAND_NAME = "deletedCommandName";
    public static final String DELETED_PLUGIN_NAME = "deletedPluginName";

    /**
     * Steps whose command comes from this plugin id at a version below VFS_PLUGIN_MIN_VERSION are
     * run against the latest installed version of that plugin instead.
     */
    public static final String VFS_PLUGIN_ID = "com.torrotix.plugin.VFS";
    public static final Integer VFS_PLUGIN_MIN_VERSION = 21;

    /**
     * Handles faults passed to handleFault, after the auth token has been deleted.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(LOG);

    /**
     * Creates an activity with a given id and no properties set; the other constructor fills the
     * properties for a new step.
     */
    public PluginCommandActivity(UUID id) {
        super(id);
    }

    /**
     * Copies a step's configuration onto activity properties. Only inputs that the command's sheet
     * defines and that have a value in the given sheet are copied, each under PROP_PREFIX, and
     * inputs marked secure are registered as secure properties. Without an impersonation token,
     * the four impersonation properties are set to null, so isUseImpersonation returns false.
     */
    public PluginCommandActivity(String name, Command command, String workingDir,
            boolean allowFailure, PropSheet properties, ImpersonationToken impTok,
            String preconditionScript, String postProcessingScript, 
            AuthTokenRestriction restriction, String showHidden) {
        super(name);

        // PASSWORD is registered as secure before any value is written to it, whether or not an
        // impersonation token is given.
        registerSecureProperty(PASSWORD);

        // set the properties on the activity that were in the PropSheet from
        // the plugin step's PropSheetDef. all these properties are prefixed
        // with PROP_PREFIX
        for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
            // A defined input with no value in the sheet gets no "p:" property; execute and
            // getFilledProperties then fall back to the context value or the default.
            PropValue propValueObject = properties.getPropValueObject(propDef.getName());
            if (propValueObject != null) {
                String propName = PROP_PREFIX + propValueObject.getName();
                String propValue = propValueObject.getValue();
                setProperty(propName, propValue);

                if (propValueObject.isSecure()) {
                    registerSecureProperty(propName);
                }
            }
        }

        // The id is stored as a string and read back through getPluginCommandId, which parses it
        // with UUID.fromString.
        setProperty(COMMAND_ID, command.getId().toString());
        setProperty(WORKING_DIR, workingDir);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        setProperty(SHOW_HIDDEN, showHidden);
        
        if (impTok != null) {
            setProperty(USERNAME, impTok.getUser());
            setProperty(GROUP, impTok.getGroup());
            setProperty(PASSWORD, impTok.getPassword());
            setProperty(USE_SUDO, impTok.isUseSudo() ? "true" : "false");
        }
        else {
            setProperty(USERNAME, null);
            setProperty(GROUP, null);
            setProperty(PASSWORD, null);
            setProperty(USE_SUDO, null);
        }

        setProperty("preconditionScript", preconditionScript);
        setProperty(POST_PROCESSING_SCRIPT, postProcessingScript);
        
        // Both the restriction id and a JSON copy of its verb and URL pairs are stored.
        // getAuthTokenRestrictionForDeployment reads the id for normal runs and the copy for
        // snapshot runs.
        if (restriction != null) {
            setProperty(AUTH_TOKEN_RESTRICTION, restriction.getId().toString());
            setCachedAuthTokenRestriction(restriction);
        }
        else {
            setProperty(AUTH_TOKEN_RESTRICTION, null);
        }
    }

    /**
     * Reads the command id. The first time it is needed, an older "stepTypeId" value is copied
     * into COMMAND_ID so later reads find it directly. If neither property is set, UUID.fromString
     * receives null and throws NullPointerException.
     */
    public UUID getPluginCommandId() {
        String commandIdString = getProperty(COMMAND_ID);
        if (commandIdString == null) {
            // fall back to the older property name, where step IDs were
            //      called step type IDs
            String stepTypeId = getProperty("stepTypeId");
            commandIdString = stepTypeId;
            setProperty(COMMAND_ID, stepTypeId);
        }
        return UUID.fromString(commandIdString);
    }

    /**
     * Looks up the command through the plugin factory; execute, getUnfilledProperties and
     * getFilledProperties treat a null result as a command that no longer exists.
     */
    public Command getPluginCommand() {
        UUID commandId = getPluginCommandId();
        return getAutomationPluginFactory().getCommandForId(commandId);
    }

    public boolean isAllowFailure() {
        // Only "true" in any letter case counts as true; a missing or other value gives false.
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(ALLOW_FAILURE)));
    }
    
    public boolean isUseImpersonation() {
        // Impersonation counts as configured whenever a username is stored, even if group and
        // password are null.
        return (getProperty(USERNAME) != null);
    }

    public boolean isShowHidden() {
        return Boolean.parseBoolean(getProperty(SHOW_HIDDEN));
    }
    
    public String getUsername() {
        return getProperty(USERNAME);
    }
    
    public String getGroup() {
        return getProperty(GROUP);
    }

    public String getDecryptedPassword() {
        // Returns the readable password through getProperty, while getEncryptedPassword returns
        // the stored form and getSafePassword the masked form written to runtime properties.
        return getProperty(PASSWORD);
    }

    public String getEncryptedPassword() {
        return getRawProperty(PASSWORD);
    }

    public String getSafePassword() {
        return getSafeProperty(PASSWORD);
    }
    
    public boolean isUseSudo() {
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(USE_SUDO)));
    }

    public String getWorkingDir() {
        return getProperty(WORKING_DIR);
    }

    /**
     * Passing null clears the command id, after which getPluginCommandId falls back to
     * "stepTypeId".
     */
    public void setPluginCommand(Command command) {
        if (command != null) {
            setProperty(COMMAND_ID, command.getId().toString());
        }
        else {
            setProperty(COMMAND_ID, null);
        }
    }

    public String getDeletedCommandName() {
        return getProperty(DELETED_COMMAND_NAME);
    }

    public void setDeletedCommandName(String commandName) {
        setProperty(DELETED_COMMAND_NAME, commandName);
    }
    
    public String getDeletedPluginName() {
        return getProperty(DELETED_PLUGIN_NAME);
    }

    public void setDeletedPluginName(String pluginName) {
        setProperty(DELETED_PLUGIN_NAME, pluginName);
    }

    /**
     * An empty script is treated like no script, so PreconditionRuntime receives null rather than
     * an empty string.
     */
    @Override
    public String getPreconditionScript() {
        String result = getProperty("preconditionScript");
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Returns null for a missing or empty value; any other value must be a UUID string, or
     * UUID.fromString throws IllegalArgumentException.
     */
    public UUID getPostProcessingScriptId() {
        String result = getProperty(POST_PROCESSING_SCRIPT);
        UUID resultUUID = null;
        if (result != null && result.length() == 0) {
            result = null;
        }
        if (result != null) {
            resultUUID = UUID.fromString(result);
        }
        return resultUUID;
    }

    /**
     * Reads the live restriction by its stored id, so a restriction changed after the activity was
     * built is used with its current pairs. An empty or missing id gives null.
     */
    public AuthTokenRestriction getAuthTokenRestriction() {
        AuthTokenRestriction restriction = null;
        String restrictionId = getProperty(AUTH_TOKEN_RESTRICTION);
        if (!StringUtils.isEmpty(restrictionId)) {
            UUID id = UUID.fromString(restrictionId);
            restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(id);
        }
        return restriction;
    }
    
    /**
     * Rebuilds a restriction from the JSON written by setCachedAuthTokenRestriction. The object
     * carries only the verb and URL pairs, under a placeholder name. Malformed JSON or a missing
     * key raises a TranslatableException.
     */
    public AuthTokenRestriction getCachedAuthTokenRestriction() {
        String restrictionString = getProperty(STASHED_AUTH_TOKEN_RESTRICTION);
        if (restrictionString == null) {
            return null;
        }
        AuthTokenRestriction restriction = new AuthTokenRestriction("tempName", "");
        try { 
            JSONObject json = new JSONObject(restrictionString);
            JSONArray array = json.getJSONArray("verbToUrls");
            for (int i = 0; i < array.length(); i++) {
                JSONObject verbToUrlJson = array.getJSONObject(i);
                String verb = verbToUrlJson.getString("verb");
                String url = verbToUrlJson.getString("url");
                restriction.addRestriction(new VerbToUrl(Verb.valueOf(verb), url));
            }
            return restriction;
        }
        catch (JSONException e) {
            throw new TranslatableException("Cannot read cached auth token restriction", e);
        }
        
    }
    
    /**
     * Serialises each verb and URL pair in list order, using the verb's string form. For one pair
     * with verb V and URL "/a", this stores {"verbToUrls":[{"verb":"V","url":"/a"}]}.
     */
    public void setCachedAuthTokenRestriction(AuthTokenRestriction restriction) {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                JSONObject entry = new JSONObject();
                entry.put("verb", vtu.getVerb().toString());
                entry.put("url", vtu.getUrl());
                array.put(entry);
            }
            json.put("verbToUrls", array);
            setProperty(STASHED_AUTH_TOKEN_RESTRICTION, json.toString());
        }
        catch (JSONException e) {
            throw new TranslatableException("Error saving auth token restriction", e);
        }
    }

    /**
     * Builds a tree from the command's property sheet and marks every input that already has a
     * "p:" activity property as ignored, so only inputs without a value remain. With no command,
     * the tree is built with no sheet.
     */
    public PropSheetDefTree getUnfilledProperties() {
        PropSheetDefTree result;

        Command command = getPluginCommand();

        if (command != null) {
            PropSheetDef group = command.getPropSheetDef();
            result = new PropSheetDefTree(getName(), group);

            for (String propValueName : getPropertyNames()) {
                if (propValueName.startsWith(PROP_PREFIX)) {
                    result.ignoreProperty(propValueName.substring(PROP_PREFIX.length()));
                }
            }
        }
        else {
            result = new PropSheetDefTree(getName(), null);
        }

        return result;
    }

    /**
     * Merges stored values over defaults: a stored "p:" value wins, otherwise a non-empty default
     * is used. For example, input "port" with default "8080" and no "p:port" gives port=8080,
     * while an input with an empty default and no value is left out. Stored values for names no
     * longer in the sheet are not returned.
     */
    public Map<String, String> getFilledProperties() {
        Map<String, String> result = new HashMap<String, String>();

        Command command = getPluginCommand();

        if (command != null) {
            PropSheetDef group = command.getPropSheetDef();
            List<PropDef> properties = group.getPropDefList();
            for (PropDef property : properties) {
                String propertyName = property.getName();
                String propertyDefault = property.getDefaultValue();
                String configuredValue = getProperty(PROP_PREFIX + propertyName);
                if (configuredValue != null) {
                    result.put(propertyName, configuredValue);
                }
                else {
                    if (propertyDefault != null && propertyDefault.length() > 0) {
                        result.put(propertyName, propertyDefault);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes under the prefixed name, so the value is handled like an input set by the
     * constructor.
     */
    public void setPluginPropertyValue(String name, String value) {
        setProperty(PROP_PREFIX + name, value);
    }

    public String getPluginPropertyValue(String name) {
        return getProperty(PROP_PREFIX + name);
    }

    /**
     * Prepares and dispatches the step. The whole method runs in one forced transaction that is
     * committed only if no exception escapes, and the thread's user is reset to null on every
     * exit. Returns EXECUTING when work was sent to an agent, in which case activityCompleted or
     * activityFailed continues it later. Returns CLOSED when the precondition says the step is not
     * needed.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        LOG.debug("Beginning execution of AutomationPlugin " + toString());
        
        String postProcessBody = null;
        // Collects plain secure values from several sources; the same set is passed to the agent
        // and used to redact runtime properties.
        SecurePropSet secureValues = new SecurePropSet();
        ImpersonationToken impTok = null;
        PropertyContext context = null;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            ExecutionStatus status;
            ComponentProcessRequest compRequest = null;
            ApplicationProcessRequest appRequest = null;
            ProcessRequest request = null;
            boolean isUsingSnapshot = false;
    
            // Check for a component request id 
            String compRequestIdString = executionContext.getRuntimeProperty(
                    "activity.comp.request.id");
            // The component request is looked up without permission checks; its parent application
            // request is used later to detect a snapshot.
            if (compRequestIdString != null) {
                UUID requestId = UUID.fromString(compRequestIdString);
                compRequest = getDeployRuntimeFactory().getComponentProcessRequestWithoutSecurity(
                        requestId);
            }
    
            // Strict hierarchy: For actual component requests, we need to elevate the component 
            //      request's user
            String requestIdString = executionContext.getRuntimeProperty(
                    "process.request.id");
            if (requestIdString != null) {
                UUID requestId = UUID.fromString(requestIdString);
                request = getProcessRequestFactory().getProcessRequestWithoutSecurity(requestId);
            }
            
            // The component request's user takes priority over the process request's user; with
            // neither request present, the step cannot run.
            if (compRequest != null) {
                UserLookup.setUser(compRequest.getUser());
            }
            else if (request != null) {
                UserLookup.setUser(request.getUser());
            }
            else {
                throw new RuntimeException("ExecutionContext " + executionContext.getId()
                        + " contains no process requests.");
            }
            try {
                AuthToken at = null;
                try {
                    // A missing "agent.id" makes UUID.fromString throw NullPointerException, which
                    // the handler below rethrows after cleanup.
                    String agentIdString = executionContext.getRuntimeProperty("agent.id");
                    UUID agentId = UUID.fromString(agentIdString);

                    //check if the plugin command exists
                    Command command = getPluginCommand();
                    if(command == null) {
                        throw new RuntimeException("Could not find a plugin step by ID " 
                                + this.getProperty(COMMAND_ID));
                    }
                    
                    if (compRequest != null) {
                        appRequest = compRequest.getParentRequest();
                        
                        // A snapshot on the parent request switches the auth token restriction to
                        // the copy cached on the activity. A failure to associate the plugin with
                        // the request is only logged and does not stop the step.
                        if (appRequest != null) {
                            isUsingSnapshot = appRequest.getSnapshot() != null;
                            
                            String pluginName = command.getPlugin().getName();
                            try {
                                getDeployRuntimeFactory().associatePluginWithApplicationProcessRequest(
                                        appRequest, pluginName);
                            }
                            catch (Exception e) {
                                LOG.warn("Error occurred while associating plugin with process request", e);
                            }
                        }
                    }
        
                    // Hidden inputs start at their defaults; the loop below overwrites them when
                    // the activity holds a "p:" value for the same name.
                    Map<String,String> properties = new HashMap<String, String>();
                    PropSheetDef propSheetDef = command.getPropSheetDef();
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        if (propDef.isHidden()) {
                            properties.put(propDef.getName(), propDef.getDefaultValue());
                        }
                    }
                    // The requesting user is kept so the auth token and plugin task are created
                    // for that user, while the agent and context lookups run as the system user.
                    SecurityUser oldUser = UserLookup.getUser();
                    
                    UserLookup.setUser(UserLookup.getSystemUser());
        
                    Agent agent = getAgentFactory().getAgentForId(agentId);
                    
                    // The API key is checked only when the newer agent communication feature is
                    // off or the agent is in legacy mode. A revoked key records an "error" runtime
                    // property and throws a checked exception, which the RuntimeException handler
                    // below does not catch; no auth token exists yet at that point.
                    boolean mayNeedApiKey = !Features.isComm2017Enabled() 
                            || agent.isCommLegacyMode();
                    if (mayNeedApiKey && !agent.hasValidApiKey()) {
                        executionContext.setRuntimeProperty(
                                "error", 
                                "Unable to start process: Agent ApiKey has been revoked");
                        throw new GeneralSecurityException(
                                String.format("ApiKey has been revoked for agent: %s", agent.getName()));
                    }
                    
                    // The property context comes from the execution context and is the source for
                    // every resolution and secure-value lookup below.
                    context = getPropertyContextHelper()
                            .getPropertyContext(executionContext);
                    ActivityPropertyHelper propertyHelper =
                            new ActivityPropertyHelper(context, executionContext);
            
                    // Activity properties with the "p:" prefix are decrypted if encrypted, and the
                    // plain values are recorded for redaction. They reach the step only if the
                    // step's current sheet still defines them, so names left over from an older
                    // step definition are dropped. All other activity properties become runtime
                    // properties under the same name, the password only in its masked form.
                    // createImpersonationToken runs later and
                    // overwrites the username, password, group and sudo runtime properties.
                    String[] activityPropNames = getPropertyNames();
                    for (String activityPropName : activityPropNames) {
                        String propValue = getProperty(activityPropName);
                        if (activityPropName.startsWith(PROP_PREFIX)) {
                            String propName = activityPropName.substring(PROP_PREFIX.length());
                            if (CryptStringUtil.isEncrypted(propValue)) {
                                propValue = CryptStringUtil.decrypt(propValue);
                                secureValues.add(propValue);
                            }
                            if (propSheetDef.getPropDef(propName) != null) {
                                properties.put(propName, propValue);
                            }
                        }
                        else {
                            if (PASSWORD.equals(activityPropName)) {
                                propValue = getSafePassword();
                            }
                            executionContext.setRuntimeProperty(activityPropName, propValue);
                        }
                    }
                    
                    // The older VFS command is replaced by the command of the same name in the
                    // newest installed VFS plugin, and the helper adjusts the inputs already
                    // collected. If no VFS plugin is found, a TranslatableException stops the
                    // step. propSheetDef still refers to the old command's sheet in the loops
                    // below.
                    if (VFS_PLUGIN_ID.equals(command.getPlugin().getPluginId())
                            && command.getPlugin().getPluginVersion() < VFS_PLUGIN_MIN_VERSION) {
                        AutomationPlugin newPlugin = getAutomationPluginFactory().
                                getLatestPluginVersion(VFS_PLUGIN_ID);
                        if (newPlugin == null) {
                            throw new TranslatableException("Could not find a VFS plugin of at least "
                                    + "version 21.");
                        }
                        
                        command = newPlugin.getCommandByName(command.getName());
                        VFSPluginBackwardsCompatabilityHelper.adjustPropertiesForOldVFSSteps(
                                command, properties, propertyHelper);
                    }
        
                    // Resolves property references in every collected input; every resolution call
                    // in this method passes true as its second argument.
                    Map<String, String> resolvedProperties = 
                            propertyHelper.getResolvedProperties(properties, true);

                    // Collect every secure value so it can be redacted from output
                    secureValues.addAll(context.getSecureValues().getUnmodifiableUnencryptedSet());
                    secureValues.addAll(propertyHelper.getIterationSecureValues());
                    // Secure inputs are added after resolution, so the resolved text rather than
                    // the reference is redacted; empty or whitespace-only values are skipped.
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        if (propDef.isSecure()) {
                            String securePropDefValue = resolvedProperties.get(propDef.getName());
                            if (securePropDefValue != null &&
                                    !StringUtils.isEmpty(securePropDefValue.trim())) {
                                secureValues.add(securePropDefValue);
                            }
                        }
                    }
        
                    // It's possible that the activity's properties don't match the ones in the step. Since
                    // plugin properties are specified as properties on the activity, if one is missing, get 
                    // it from the property context directly (it should have the latest values on it). If
                    // we can't find it there, either, use the default.
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String name = propDef.getName();
                        String value = resolvedProperties.get(name);
                        if (value == null) {
                            // Context values are stored under the activity name and input name, so
                            // for an activity "Deploy" and input "file" the lookup key is
                            // "Deploy/file".
                            String contextPropName = getName() + "/" + name;
                            value = context.getPropSheet().getPropValue(contextPropName);
                            value = propertyHelper.getResolvedProperty(value, true);
                        }
                        if (value == null) {
                            value = propDef.getDefaultValue();
                        }
                        // Inputs still null after the context and the default are neither sent nor
                        // published. Runtime properties get the redacted value, while
                        // resolvedProperties keeps the plain one for the agent.
                        if (value != null) {
                            resolvedProperties.put(propDef.getName(), value);
                            value = secureValues.redactSecureValues(value);
                            executionContext.setRuntimeProperty(PROP_PREFIX + name, value);
                        }
                    }
                    
                    // An empty working directory on the activity falls back to the runtime
                    // "working.dir", which is then overwritten with the resolved and sanitised
                    // path.
                    String workingDir = this.getWorkingDir();
                    if (workingDir == null || workingDir.length() == 0) {
                        workingDir = executionContext.getRuntimeProperty("working.dir");
                    }
                    workingDir = propertyHelper.getResolvedProperty(workingDir, true);
                    
                    workingDir = workingDirSanitizer(workingDir);
                    // Only the stored copy is redacted; the agent and the "working.dir" runtime
                    // property receive the plain sanitised path.
                    setProperty(MASKED_WORKING_DIR, context.getSecureValues()
                            .redactSecureValues(workingDir));
                    executionContext.setRuntimeProperty("working.dir", workingDir);

                    // The post-processing body is resolved twice: first against the property
                    // context, then against the step's own resolved inputs through the plugin
                    // property resolver.
                    UUID postProcId = getPostProcessingScriptId();
                    if (postProcId != null) {
                        PostProcessingScript script = getPostProcessingScriptFactory()
                                .getScript(postProcId);
                        
                        if (script != null) {
                            postProcessBody = script.getBody();
                            postProcessBody = propertyHelper.getResolvedProperty(postProcessBody, true);
                            
                            PluginPropertyProvider provider =
                                    new DefaultPluginPropertyProvider(resolvedProperties, null, null);
                            PluginPropertyResolver resolver = new PluginPropertyResolver(provider);
                            postProcessBody = resolver.resolve(postProcessBody);
                        }
                    }
        
                    // Must run after the property loop above, because it overwrites the username,
                    // password, group and sudo runtime properties that loop wrote.
                    impTok = createImpersonationToken(agent, executionContext, propertyHelper);
        
                    String webUrl = SystemConfiguration.getInstance().getExternalURL();
                    Map<String, String> environment = new HashMap<String, String>();
                    // AH_AUTH_TOKEN holds only a masked placeholder; the real token is added as
                    // AUTH_TOKEN and DS_AUTH_TOKEN once it exists.
                    environment.put("AH_WEB_URL", webUrl);
                    environment.put("AH_AUTH_TOKEN", "****");
                    environment.put("WE_ACTIVITY_ID", String.valueOf(executionContext.getId()));
        
                    // The precondition sees every insecure context property, with the step's
                    // resolved inputs taking priority when names clash.
                    Map<String, String> preconditionProperties = 
                            propertyHelper.getResolvedProperties(
                            context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap(), true);
                    preconditionProperties.putAll(resolvedProperties);
                    
                    List<VerbToUrl> restrictions = 
                        getRestrictionsForDeployment(isUsingSnapshot, propertyHelper, context);
                    // Expiry is in milliseconds: the configured value is multiplied by 1000L as a
                    // long, so a setting of 3600 gives a token valid for 3,600,000 ms from now.
                    // The token belongs to the requesting user, not the system user.
                    at = SecurityConfiguration.getAuthTokenFactory().createAuthToken(
                            oldUser, System.currentTimeMillis() + 
                            SystemConfiguration.getInstance().getPluginStepTokenExpiry() * 1000L,
                            "Plugin command Token", null, null, restrictions);
                    String token = at.getToken();
                    String tokenId = at.getId();
                    environment.put("AUTH_TOKEN", token);
                    environment.put("DS_AUTH_TOKEN", token);
                    // The runtime property stores only the token id, which
                    // deleteAuthTokenInsideTransaction uses to find and remove the token. The
                    // token text itself is added to the secure set so it is redacted from output.
                    executionContext.setRuntimeProperty("AUTH_TOKEN", tokenId);
                    secureValues.add(token);

                    if (isNeeded(preconditionProperties)) {
                        // The continuations name the methods the workflow calls when the plugin
                        // task reports success or failure.
                        Continuation success = executionContext.continueAt("activityCompleted");
                        Continuation failure = executionContext.continueAt("activityFailed");
            
                        AutomationPluginExecutionService plugins =
                                getAutomationPluginExecutionService();
                        // The task is built in both dispatch modes, since each mode needs its
                        // request's dialogue id.
                        DelayedPluginTask task = plugins.getDelayedPluginTask(agent,
                                executionContext, success, failure, command, workingDir,
                                resolvedProperties, environment,
                                secureValues.getUnmodifiableUnencryptedSet(),
                                impTok, postProcessBody, webUrl, oldUser, token);

                        PluginTaskRequest pluginTaskRequest = task.getRequest();
                        
                        // When the newer communication feature is enabled and the agent runs in
                        // that mode, the step is sent as a persisted agent command whose id reuses
                        // the task's dialogue id. cancel relies on the "activity.comm2017" and
                        // "activity.log.id" properties set here to pick its path.
                        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
                            AgentCommand cmd = new AgentCommand();
                            cmd.setId(pluginTaskRequest.getDialogueId());
                            cmd.setOutcome(CommandOutcome.INCOMPLETE);
                            cmd.setState(CommandState.NEW);
                            cmd.setType(AgentCommandType.AUTOMATION);
                            cmd.setAgentId(agent.getAgentId());
                            
                            cmd.setStepName(command.getName());
                            cmd.setPluginId(command.getPlugin().getPluginId());
                            cmd.setPluginVer(command.getPlugin().getPluginVersion().toString());
                            cmd.setImpersonationToken(impTok);
                            cmd.setWorkDirName(workingDir);
                            cmd.setEnvProps(environment);
                            cmd.setPostProcBody(postProcessBody);
                            cmd.setSecureValues(secureValues.getUnmodifiableUnencryptedSet());
                            cmd.setProps(resolvedProperties);
                            // Boolean.getBoolean reads a JVM system property, so encryption is
                            // disabled only when that property is set to "true".
                            cmd.setDisablePropertyFileEncryption(Boolean.getBoolean(
                                    "com.torrotix.air.devilfish.apps.plugin.propertyFileEncryptionDisabled"));
                            
                            // Defer to a threaded run mode
                            if (Boolean.parseBoolean(System.getProperty(
                                    "com.torrotix.ds.subsys.deploy.agent.PluginTaskManager.UseSleepForPluginSteps",
                                    "false"))) {
                                throw new RuntimeException("NOT IMPLEMENTED");
                            }
                            
                            String cmdId = cmd.getId().toString();
                            executionContext.setRuntimeProperty(UCD_COMMAND_ID, cmdId);
                            executionContext.setRuntimeProperty("activity.log.id", cmdId);
                            executionContext.setRuntimeProperty("activity.comm2017", "true");
                            // The post-commit queue is handed to the command service, so the
                            // command's follow-up work is queued to run after this transaction
                            // commits.
                            getAgentCommandService().runCommand(cmd, executionContext::queuePostCommitWork);
                            
                            pluginTaskRequest.setAcked(true);
                            pluginTaskRequest.setRequestTime(System.currentTimeMillis());
                        }
                        else {
                            // In the older mode, the task runs only after commit; the workflow and
                            // dialogue ids are captured first so the lambda does not read the
                            // execution context later.
                            UUID workflowId = executionContext.getWorkflow().getId();
                            UUID dialogueId = pluginTaskRequest.getDialogueId();
                            String dialogueIdStr = dialogueId.toString();
                            executionContext.setRuntimeProperty(UCD_COMMAND_ID, dialogueIdStr);
                            executionContext.setRuntimeProperty(
                                    "activity.log.id", dialogueIdStr);
                            executionContext.queuePostCommitWork(() -> {
                                UDPerfTracerLookup.get().willCreateDialogue(workflowId, dialogueId);
                                task.run();
                            });
                        }
                        status = ExecutionStatus.EXECUTING;
                    }
                    else {
                        executionContext.setRuntimeProperty("activity.not.needed",
                                "precondition");
                        // A step skipped by its precondition closes at once, and its unused auth
                        // token is deleted inside this transaction.
                        status = ExecutionStatus.CLOSED;
                        
                        SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(at);
                    }

                }
                catch (RuntimeException e) {
                    // Any runtime failure deletes the token if one was created. For unresolved
                    // properties, the message is also recorded as the "error" runtime property
                    // before the exception is rethrown.
                    if (at != null) {
                        SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(at);
                    }
                    if (e instanceof UnresolvedPropertyException) {
                        LOG.debug("Caught Unresolved Property.");
                        String message = e.getMessage();
                        executionContext.setRuntimeProperty("error",
                                message);
                    }
                    
                    throw e;
                }
                
                // Commit is reached only on the normal path; after an exception, the outer finally
                // ends the transaction without committing.
                txman.commit();
                return status;
            }
            finally {
                // undo the UserLookup.setUser(compRequest.getUser())
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Being protected, these service and factory lookups can be overridden by a subclass.
     */
    protected ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }

    protected AutomationPluginExecutionService getAutomationPluginExecutionService() {
        return AutomationPluginExecutionService.getInstance();
    }
    
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    protected AgentCommandService getAgentCommandService() {
        return (AgentCommandService) ServiceRegistry.getInstance().getInstance(
                AgentCommandService.class);
    }
    
    /**
     * Replaces every ':' and ';' with '_', because the regular expression ":|;" matches either
     * character. A drive prefix such as "C:" followed by a slash or backslash is kept, so
     * "C:\app:v1;x" becomes "C:\app_v1_x", while "/opt/a:b" becomes "/opt/a_b".
     */
    private String workingDirSanitizer(String workingDir) {
        String specialChars = ":|;";
        //check to see if windows pattern is at indexOf 1 
        if (workingDir.indexOf(":\\") == 1 || workingDir.indexOf(":/") == 1){
            String prefix = workingDir.substring(0,2);
            workingDir = workingDir.substring(2, workingDir.length());
            workingDir = prefix + workingDir.replaceAll(specialChars, "_");
        }
        else{
            //use default for unix systems
            workingDir = workingDir.replaceAll(specialChars, "_");
        }
        return workingDir;
    }
    
    /**
     * Builds the token the agent uses to run the step as another user. With no username on the
     * activity, the resource's default token is requested. With a username, the resource's token
     * is tried first and, if there is none, one is built from the activity's values. The resource
     * id comes from "resource.id", or else from "activity.resource.id".
     */
    private ImpersonationToken createImpersonationToken(Agent agent, 
            ExecutionContext executionContext, ActivityPropertyHelper propertyHelper) {
        ImpersonationToken result = null;
        String resourceIdString = executionContext.getRuntimeProperty(
                "resource.id");
        if (resourceIdString == null) {
            resourceIdString = executionContext.getRuntimeProperty(
                    "activity.resource.id");
        }
        UUID resourceId = UUID.fromString(resourceIdString);
        Resource resource = getResourceFactory().getResourceForId(resourceId);
    
    
        String username = getUsername();
        boolean useResourceDefault = username == null;
        result = resource.getImpersonationToken(agent, useResourceDefault);
    
        // Reached with a null result only when a username is set; with no username and no resource
        // default, the result stays null and no impersonation runtime properties are written.
        if (result == null && !useResourceDefault) {
            // Didn't get it from the resource, so fill in the information
            //  that we got
            result = new ImpersonationToken(username,
                    getGroup(), getDecryptedPassword(), isUseSudo());
        }
        
        if (result != null) {
            // Each field is resolved against the context. A blank result becomes null. A token is
            // rebuilt only when the resolved username is non-blank; otherwise no token is returned.
            boolean useSudo = result.isUseSudo();
            String resolvedUsername = StringUtil.trimToNull(propertyHelper.getResolvedProperty(result.getUser(), true));
            String resolvedGroup = StringUtil.trimToNull(propertyHelper.getResolvedProperty(result.getGroup(), true));
            String resolvedPassword = StringUtil.trimToNull(propertyHelper.getResolvedProperty(result.getPassword(), true));
            
            if (resolvedUsername != null) { // impersonation is disabled if username is null or empty
                result = new ImpersonationToken(resolvedUsername, resolvedGroup, resolvedPassword, useSudo);
            }
            else {
                result = null;
            }
            // The activity's own username, not the resolved one, is published, resolved with
            // insecure values only; a username that needs a secure value is published as "****".
            setRuntimePropertyMaskingSecureValues(executionContext, propertyHelper, USERNAME, username);

            // The password runtime property is written only when a password resolved, and then
            // only in masked form.
            if (!StringUtils.isEmpty(resolvedPassword)) {
                executionContext.setRuntimeProperty(PASSWORD, getSafePassword());
            }
            
            if (!StringUtils.isEmpty(resolvedGroup)) {
                setRuntimePropertyMaskingSecureValues(executionContext, propertyHelper, GROUP, getGroup());
            }
            executionContext.setRuntimeProperty(USE_SUDO, String.valueOf(useSudo));
        }
        return result;
    }

    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // Evaluates the precondition script against the given properties; getPreconditionScript
        // supplies null for an empty script.
        PreconditionRuntime preconditionRuntime = new PreconditionRuntime(getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        // Picks the cancel path from flags that execute set. The plugin task path cancels by trace
        // id and deletes the token, while the agent command path deletes the token and cancels the
        // command in one transaction. Both paths then defer to the base class.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Activity cancel requested: activityId=" + getId());
        }
        
        // check flag
        boolean ac2017enabled = Features.isComm2017Enabled();
        boolean ac2017step = Boolean.parseBoolean(
                executionContext.getRuntimeProperty("activity.comm2017"));
        String cmd = executionContext.getRuntimeProperty("activity.log.id");
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(
                    "Cancel mode flags: ac2017enabled=%s ac2017step=%s cmd=%s", 
                    ac2017enabled, ac2017step, cmd));
        }
        if (!ac2017enabled || !ac2017step) {
            getAutomationPluginExecutionService().cancelPluginTask(executionContext.getTraceId());
            deleteAuthToken(executionContext);
        }
        else {
            cancelComm2017Command(executionContext);
        }
                
        return super.cancel(executionContext);
    }

    /**
     * Reached through the "activityCompleted" continuation; deletes the token in its own
     * transaction.
     */
    public synchronized ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        LOG.debug("Closing activity " + this + "...");

        deleteAuthToken(executionContext);
        return ExecutionStatus.CLOSED;
    }

    /**
     * Reached through the "activityFailed" continuation. The property context is marked with
     * hasFailures=true and the token is deleted before the allow-failure check, so both happen
     * even when the exception is thrown.
     */
    public synchronized ExecutionStatus activityFailed(ExecutionContext executionContext)
            throws Exception {

        setFailureProperty(executionContext);
        
        deleteAuthToken(executionContext);

        if (!isAllowFailure()) {
            throw new Exception(
                    "Plugin step activity failed. Check the output log and output properties "
                            + "for additional information. If using a custom post-processing "
                            + "script, keep in mind that plugin steps will always be marked as "
                            + "failed unless the output property \"Status\" is set to \"Success\".");
        }

        LOG.debug("Activity " + this + " failed, but failure was allowed. Closing.");
        // Records that this failure was caught rather than propagated, then closes the activity.
        executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
        return ExecutionStatus.CLOSED;
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // The token is deleted before the fault handler runs, so it is removed whatever the
        // handler returns.
        deleteAuthToken(executionContext);
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Runs in its own transaction as the system user and fetches the context with a lock before
     * writing. A missing "property.context.id" makes UUID.fromString throw NullPointerException.
     */
    private void setFailureProperty(ExecutionContext executionContext) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String contextIdString = executionContext
                        .getRuntimeProperty("property.context.id");
                UUID contextId = UUID.fromString(contextIdString);
                PropertyContext context = getDeployRuntimeFactory()
                        .getLockedPropertyContextForId(contextId);
                context.getPropSheet().setPropValue(
                        "hasFailures", "true");
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Wraps token deletion in its own transaction, run as the system user; cancelComm2017Command
     * calls the inner method directly because it already holds a transaction.
     */
    private void deleteAuthToken(ExecutionContext executionContext) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                deleteAuthTokenInsideTransaction(executionContext);
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * Does nothing when no token id was recorded or the token is already gone, so the repeated
     * calls from completion, failure, fault and cancel do not fail.
     */
    private void deleteAuthTokenInsideTransaction(ExecutionContext executionContext) {
        String token = executionContext.getRuntimeProperty("AUTH_TOKEN");
        if (token != null) {
            AuthTokenFactory fact = SecurityConfiguration.getAuthTokenFactory();
            AuthToken at = fact.getAuthTokenById(token);
            if (at != null) { // could be null if the auth token was destroyed previously
                fact.deleteAuthToken(at);
            }
        }
    }
    
    private String maskSecureValues(PropertyContext context, String input) {
        final Set<String> securedValues = context.getSecureValues().getUnmodifiableUnencryptedSet();
        for (String value : securedValues) {
            if (!value.isEmpty() && input.contains(value)) {
                input = input.replace(value, "****");
            }
        }
        return input;
    }

    /**
     * Returns null when no log id was recorded, such as when execute stopped before dispatching.
     */
    private UUID getAgentCommandId(ExecutionContext executionContext) {
        final String id = executionContext.getRuntimeProperty("activity.log.id");
        return id == null ? null : UUID.fromString(id);
    }
    
    private void cancelComm2017Command(ExecutionContext executionContext) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                deleteAuthTokenInsideTransaction(executionContext);
                final UUID cmdId = getAgentCommandId(executionContext);
                if (cmdId != null) {
                    // ensure the agent command gets cancelled
                    getAgentCommandService().cancelCommand(cmdId);
                }
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Snapshot runs use the JSON copy stored at construction, and other runs read the restriction
     * by id. When neither gives one and the system is configured for it, the default restriction
     * is used; otherwise null is returned and no URL restrictions are passed.
     */
    private AuthTokenRestriction getAuthTokenRestrictionForDeployment(boolean isUsingSnapshot) {
        AuthTokenRestriction restriction = null;
        if (!isUsingSnapshot) {
            restriction = getAuthTokenRestriction();
        }
        else {
            restriction = getCachedAuthTokenRestriction();
        }
        
        if (restriction == null && SystemConfiguration.getInstance()
                .isUseDefaultATRIfNotSpecified()) {
            restriction = getAuthTokenRestrictionFactory().getDefaultAuthTokenRestriction();
        }
    
        return restriction;
    }
    
    /**
     * Resolves each restriction URL against insecure properties only and keeps its verb.
     * Unresolved references fail the step only when the system is configured to fail on them;
     * otherwise the partly resolved URL is kept. An IllegalArgumentException from resolution is
     * rethrown as a TranslatableException about secure properties.
     */
    private List<VerbToUrl> getRestrictionsForDeployment(boolean isUsingSnapshot, 
            ActivityPropertyHelper propertyHelper, PropertyContext context) {
        List<VerbToUrl> restrictions = new ArrayList<VerbToUrl>();
        AuthTokenRestriction restriction = getAuthTokenRestrictionForDeployment(isUsingSnapshot);
        if (restriction != null) {
            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                Verb verb = vtu.getVerb();
                String url = "";
                try {
                    url = propertyHelper.getInsecureOnlyResolvedProperty(vtu.getUrl());
                    List<String> unresolvedProps = context.findUnresolvedPropertyExpressions(url);
                    if (!unresolvedProps.isEmpty() && SystemConfiguration.getInstance()
                            .isFailProcessesWithUnresolvedProperties()) {
                        String errorMessage = "The following properties were left unresolved: ";
                        errorMessage += StringUtils.join(unresolvedProps, ", ") + ". ";
                        errorMessage += "Please ensure their values have been given and that "
                                + "the property names are spelled correctly";
                        throw new UnresolvedPropertyException(errorMessage);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw new TranslatableException("Cannot resolve a secure property in an "
                                    + "auth token restriction.", e);
                }
                restrictions.add(new VerbToUrl(verb, url));
            }
        }
        return restrictions;
    }
    
    /**
     * Publishes a value resolved with insecure properties only, trimmed to null when blank. If
     * resolution raises IllegalArgumentException, "****" is written instead.
     */
    protected void setRuntimePropertyMaskingSecureValues(ExecutionContext executionContext,
            ActivityPropertyHelper propertyHelper, String key, String value) {
        try {
            executionContext.setRuntimeProperty(key, StringUtil.trimToNull(
                    propertyHelper.getInsecureOnlyResolvedProperty(value)));
        }
        catch (IllegalArgumentException e) {
            executionContext.setRuntimeProperty(key, "****");
        }
    }

    /***********************************************************************
     * Factories
     * ---------------------------------------------------------------------
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // Each factory is looked up on every call rather than held in a field.
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }
    
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
