/*
 * Sends queued version-import (source configuration) records to agents and manages their
 * lifecycle. sendSourceConfigTask merges the record's stored properties, the component's source
 * prop sheet and template source values. It resolves them through a PropertyContext and creates a
 * short-lived auth token limited to import endpoints. It then sends either an AgentCommand or a
 * plugin step. NextSourceConfigRunner, driven by checkForNextSourceConfig, picks each agent's next
 * record inside a transaction and sends it only when that agent has no import running;
 * cancelPluginExecution queues that check. getIntegrationAgent chooses the agent, and most methods
 * temporarily switch the thread's user to the system user, restoring it in a finally block.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.RequiredQueryParamValue;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigExecutionService
    extends PluginExecutionService<SourceConfigExecutionRecord> {

    private static final Logger log = Logger.getLogger(SourceConfigExecutionService.class);
    /**
     * Named after the runner class so the runner's trace output can be switched on apart from the
     * service's own logging.
     */
    private static final Logger runnerLog = Logger.getLogger(NextSourceConfigRunner.class);

    /**
     * Eager singleton; its constructor fetches the agent factory from FactoryLookup when the class
     * is first loaded.
     */
    private static SourceConfigExecutionService instance = new SourceConfigExecutionService();

    public static SourceConfigExecutionService getInstance() {
        return instance;
    }

    /**
     * Holds only the agent's id and reloads the agent inside its own transaction and session, so
     * it does not depend on an entity loaded by the caller.
     */
    private class NextSourceConfigRunner implements Runnable {
        private UUID agentId;

        private NextSourceConfigRunner(Agent agent) {
            this.agentId = agent.getId();
        }

        /**
         * Begins a transaction and switches to the system user. It loads the agent, looks up its
         * next record and sends it if nothing is running on that agent. It then flushes, restores
         * the user and commits. Any exception is logged and swallowed, so callers looping over
         * agents carry on with the next one, and the transaction is always ended.
         */
        public void run() {
            SourceConfigExecutionRecordFactory factory =
                    getSourceConfigExecutionRecordFactory();

            Agent agent = null;
            SourceConfigExecutionRecord nextRecord = null;

            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                // use the system user
                SecurityUser user = UserLookup.getUser();
                // The caller's user is saved above and restored in the inner finally, before the
                // commit, whether or not the send succeeded.
                UserLookup.setUser(UserLookup.getSystemUser());

                try {
                    agent = agentFactory.getAgentForId(agentId);
                    if (runnerLog.isTraceEnabled()) {
                        runnerLog.trace(
                                "using agent: " + agent.getName()
                                        + " (" + agent.getId().toString() + ")");
                    }

                    // The next record is fetched even when an import is already running; it is
                    // then simply left waiting for a later check.
                    nextRecord = factory.getNextExecutionRecordForAgent(agent);

                    boolean isSourceConfigRunningOnAgent = factory.isSourceConfigRunningOnAgent(agent);
                    if (isSourceConfigRunningOnAgent) {
                        runnerLog.trace("src config is already running on that agent");
                    }

                    // At most one import per agent: a record is dispatched only when one exists
                    // and the factory reports no source config running on this agent.
                    if ((nextRecord != null) && !isSourceConfigRunningOnAgent) {
                        // Marked EXECUTING before sending; sendSourceConfigTask overwrites this
                        // with FAILURE if its own dispatch steps throw.
                        nextRecord.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
                        SourceConfigExecutionService.getInstance().sendSourceConfigTask(nextRecord);
                        if (runnerLog.isDebugEnabled()) {
                            log.debug("Sent next source record.");
                        }
                    }

                    // Writes the status change and the property data set by sendSourceConfigTask
                    // into the session before the user is restored and the commit runs.
                    txman.getSession().flush();
                }
                finally {
                    UserLookup.setUser(user);
                }

                txman.commit();
            }
            catch (Exception e) {
                // agent is still null here if the lookup itself threw, so the message then reads
                // "null".
                String msg = "Failed to run the next source config task for agent " + agent;
                log.error(msg, e);
            }
            finally {
                txman.end();
            }
        }
    }

    /**
     * Captured once at construction from FactoryLookup and shared by every method that queries
     * agents.
     */
    private final AgentFactory agentFactory;

    public SourceConfigExecutionService() {
        agentFactory = FactoryLookup.getAgentFactory();
    }

    /**
     * Most failures raised while building or sending the task are caught below. That catch marks
     * the record FAILURE, deletes any token already created and uploads the error text as the
     * record's log, so the throws clause mainly covers errors from that handling itself.
     */
    public void sendSourceConfigTask(SourceConfigExecutionRecord record)
            throws Exception {
        log.trace("in sendSourceConfigTask()");

        // The current user is saved so the outer finally can restore it after running as the
        // system user.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            AuthToken at = null;
            Agent agent = record.getAgent();

            try {
                // An offline agent fails before any token is created, so there is nothing to
                // delete in the catch.
                if (!agent.isOnline()) {
                    throw new TranslatableException(
                        "The configured agent %s was offline.",
                        agent.getName()
                    );
                }

                Component component = record.getComponent();

                Map<String, String> properties = new HashMap<String, String>();

                // The stored property data is a JSON array of objects with "name" and "value"
                // keys, e.g. [{"name":"a","value":"1"}] gives a=1; a repeated name keeps its last
                // value.
                JSONArray propertyJson = new JSONArray(record.getPropertyData());
                for (int i = 0; i < propertyJson.length(); i++) {
                    JSONObject entry = propertyJson.getJSONObject(i);
                    properties.put(entry.getString("name"), entry.getString("value"));
                }


                SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
                if (sourceConfigPlugin == null) {
                    throw new TranslatableException(
                        "A version import was attempted on component %s, but it had no source configuration.",
                        component.getName()
                    );
                }

                // This URL is passed to the agent as AH_WEB_URL and to executePluginStep.
                String webUrl = com.torrotix.ds.subsys.system.SystemConfiguration.getInstance().getExternalURL();

                // Create a temporary token that is restricted to the endpoints needed for version imports.
                SecurityUser tokenUser = UserLookup.getVersionImportUser();
                Map<String, String> envProps = new HashMap<String, String>();
                // Expiry is now plus the configured import token expiry in seconds times 1000;
                // e.g. 3600 gives a token valid for one hour. The 1000L keeps the multiplication
                // in long arithmetic.
                at = SecurityConfiguration.getAuthTokenFactory()
                        .createAuthToken(
                            tokenUser,
                            System.currentTimeMillis() + SystemConfiguration.getInstance().getImportTokenExpiry() * 1000L,
                            "Import " + component.getName() + " token",
                            null,
                            null,
                            getVersionImportEndpointRestrictions(component.getName(), component.getId().toString())
                        );

                String token = at.getToken();
                envProps.put("AUTH_TOKEN", token);
                // Only the token's id is stored on the record; the token string itself goes into
                // the environment, the properties and the secured-value set.
                record.setAuthToken(at.getId());

                envProps.put("AH_WEB_URL", webUrl);
                // AUTH_TOKEN carries the real token while AH_AUTH_TOKEN gets only the mask string.
                envProps.put("AH_AUTH_TOKEN", "****");
                // Example: a working directory of "/opt/agent/work" gives
                // "/opt/agent/work/SourceConfig".
                String workDirName = agent.getWorkingDirectory().concat("/SourceConfig");
                PropSheetDef sourcePropDefs = sourceConfigPlugin.getComponentPropSheetDef();
                PropSheet componentProps = null;

                // Picks the component prop sheet whose name matches the plugin's prop sheet
                // definition; if several match, the last one iterated wins.
                for (PropSheet propSheet : component.getPropSheetGroup().getPropSheetSet()) {
                    if (propSheet.getName().equals(sourcePropDefs.getName())) {
                        componentProps = propSheet;
                    }
                }

                // No matching sheet means the component's source settings no longer line up with
                // the plugin definition, so the import is failed with a translatable message.
                if (componentProps == null) {
                    throw new TranslatableException(
                        "A version import was attempted on a component, but it had a bad source configuration, the component template it is based on was updated. Component:%s",
                        component.getName()
                    );
                }

                // Override order: record properties first, then the component's source sheet, then
                // the fixed keys below, and finally the template's source values, which replace
                // any same-named entry.
                properties.putAll(componentProps.getPropMap());
                properties.put("componentName", component.getName());
                properties.put("isUseVFS", String.valueOf(component.isUseVfs()));
                // "true" only when the task info is exactly "Automatic Version Import"; any other
                // text gives "false".
                properties.put("isAutoIntegration", String.valueOf(record.getTaskInfo().equals("Automatic Version Import")));
                properties.put("authToken", token);

                // The context lets property values reference agent, component, component/<sheet
                // name> and system properties when they are resolved below.
                PropertyContext propContext = PropertyContext.create();
                PropSheet contextProperties = propContext.getPropSheet();

                propContext.addMapping("agent", agent.getPropSheet());
                // agent.id and agent.name are set directly on the context's own sheet in addition
                // to the agent prop sheet mapping.
                contextProperties.setPropValue("agent.id", agent.getId().toString());
                contextProperties.setPropValue("agent.name", agent.getName());

                // Several sheets are mapped under the same "component" prefix: custom, template,
                // and later the template's own sheet.
                propContext.addMapping("component", component.getCustomPropSheet());
                propContext.addMapping("component", component.getTemplatePropSheet());
                Set<PropSheet> componentPropSheets = component.getPropSheetGroup().getPropSheetSet();

                for (PropSheet propSheet : componentPropSheets) {
                    // Each of the component's prop sheets is reachable by its own name, e.g. a
                    // sheet "Git" under "component/Git".
                    propContext.addMapping("component/" + propSheet.getName(), propSheet);
                }

                ComponentTemplate template = component.getComponentTemplate();

                if (template != null) {
                    propContext.addMapping("component", template.getPropSheet());
                    PropSheet templateSourcePropSheet = template.getSourceConfigPropSheet();

                    if (templateSourcePropSheet != null) {
                        propContext.addMapping("component/" + templateSourcePropSheet.getName(), templateSourcePropSheet);

                        // Template source values are copied last, so they override record,
                        // component and fixed values of the same name.
                        for (PropValue propValue : templateSourcePropSheet.getPropValueList()) {
                            properties.put(propValue.getName(), propValue.getValue());
                        }
                    }
                }

                contextProperties.setPropValue("component.id", component.getId().toString());
                contextProperties.setPropValue("component.name", component.getName());

                propContext.addMapping("system", getSystemPropertyFactory().getSystemPropSheet());

                // Resolves the merged map against all mappings above; the result is what the agent
                // receives.
                Map<String, String> resolvedProperties = propContext.getResolvedProperties(properties);

                // Allow "extensions" to be set with or without leading periods.
                String extensionsValue = (String) resolvedProperties.get("extensions");
                if (extensionsValue != null) {
                    resolvedProperties.put("extensions", sanitizeExtensionsProperty(extensionsValue));
                }

                // Secure values from the context plus the token form the set handed to the agent
                // as secure values and used below to mask the stored copy.
                Set<String> securedValues = new HashSet<String>();
                securedValues.addAll(propContext.getSecureValues().getUnmodifiableUnencryptedSet());
                securedValues.add(token);
                JSONArray inputPropsJson = new JSONArray();

                // Builds the copy stored on the record, not the one sent. Secure component
                // properties keep their safe value, and values equal to any secured value become
                // "****". All others are stored as resolved.
                for (String key : resolvedProperties.keySet()) {
                    JSONObject entry = new JSONObject();
                    entry.put("name", key);

                    PropValue propValue = componentProps.getPropValueObject(key);

                    if (propValue != null && propValue.isSecure()) {
                        entry.put("value", componentProps.getPropValueObject(key).getSafeValue());
                    }
                    else if (securedValues.contains(resolvedProperties.get(key))) {
                        entry.put("value", "****");
                    }
                    else {
                        entry.put("value", resolvedProperties.get(key));
                    }

                    inputPropsJson.put(entry);
                }

                // Replaces the record's property data, which was read at the start of this method,
                // with the masked resolved set.
                record.setPropertyData(inputPropsJson.toString());

                if (log.isTraceEnabled()) {
                    StringBuilder bdr = new StringBuilder();
                    Agent agn = record.getAgent();

                    bdr.append("sending version import for component \"").append(component.getName())
                            .append("(").append(component.getId()).append(") [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")")
                            .append("]");
                    log.trace(bdr.toString());
                }

                // Two dispatch paths. The command path needs both the feature flag and an agent in
                // that communication mode, and the plugin-step path handles every other case.
                if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
                    AgentCommand cmd = new AgentCommand();
                    // The command reuses the record's id, which ties agent responses for the
                    // command back to this record.
                    cmd.setId(record.getId());
                    cmd.setOutcome(CommandOutcome.INCOMPLETE);
                    cmd.setState(CommandState.NEW);
                    cmd.setType(AgentCommandType.SOURCE_CONFIG);
                    cmd.setAgentId(agent.getAgentId());
                    cmd.setStepName("Import Version");
                    cmd.setPluginId(sourceConfigPlugin.getPluginId());
                    cmd.setPluginVer(sourceConfigPlugin.getPluginVersion().toString());
                    cmd.setWorkDirName(workDirName);
                    cmd.setProps(resolvedProperties);
                    cmd.setEnvProps(envProps);
                    cmd.setSecureValues(securedValues);
                    getAgentCommandService().runCommand(cmd, null);
                    // On the command path the record is marked acked and its request time set as
                    // soon as the command is handed off.
                    record.setAcked(true);
                    record.setRequestTime(System.currentTimeMillis());
                }
                else {
                    // Goes through the base class with a listener for this record; the nulls fill
                    // parameters this import does not use.
                    executePluginStep(
                        record,
                        sourceConfigPlugin,
                        new SourceConfigExecutionListener(),
                        "Import Version",
                        workDirName,
                        resolvedProperties,
                        envProps,
                        securedValues,
                        null,
                        null,
                        null,
                        webUrl,
                        UserLookup.getVersionImportUser(),
                        token
                    );
                }

                if (log.isTraceEnabled()) {
                    StringBuilder bdr = new StringBuilder();
                    Agent agn = record.getAgent();

                    bdr.append("sent version import for component \"").append(component.getName())
                            .append("(").append(component.getId()).append(") [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")")
                            .append("]");
                    log.trace(bdr.toString());
                }
            }
            catch (Exception e) {
                // The token was created for this import only, so it is deleted when the import
                // fails rather than left valid until it expires.
                if (at != null) {
                    SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(at);
                }

                if (log.isTraceEnabled()) {
                    StringBuilder msgBdr = new StringBuilder();
                    Agent agn = record.getAgent();

                    msgBdr.append("Setting failed status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")")
                            .append("]");
                    log.trace(msgBdr.toString());
                }

                // FAILURE is set for every exception caught here, including the offline-agent and
                // missing-configuration cases.
                record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE);
                // TranslatableException marks conditions raised on purpose above, logged only at
                // debug and trace; any other exception is logged as an error.
                if (e instanceof TranslatableException) {
                    if (log.isDebugEnabled()) {
                        log.debug("A version import could not complete on component " + record
                                .getComponent().toString());
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("Exception occurred while importing versions.", e);
                    }
                }
                else {
                    log.error("Exception occurred while importing versions.", e);
                }

                // The failure reason is written to a temporary UTF-8 file and uploaded as
                // "log.txt" under the record's dialogue id. The temp file is removed in the
                // finally even if the upload throws.
                AgentLogFileService agentLogFileService =
                    (AgentLogFileService) ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                File tempFile = agentLogFileService.createTempLogFile();

                try {
                    String errMessage =
                            TranslateUtil.getInstance()
                                    .getValue("The version import failed for the following reasons: %s",
                                            e.getMessage());

                    FactoryLookup.getFileFactory().writeTextFile(tempFile, errMessage, IO.utf8());
                    agentLogFileService.uploadLogFile(record.getDialogueId().toString(), tempFile, "log.txt");
                }
                finally {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
        }
        finally {
            // Restores the caller's user on every path, including exceptions thrown from the
            // failure handling.
            UserLookup.setUser(currentUser);
        }
    }

    // This method expects that any extensions value will already be resolved to a simple comma-delimited list
    String sanitizeExtensionsProperty(String input) {
        // Splits on commas, strips one leading period from each element longer than one character
        // and joins with commas again. For example ".jar,war,." gives "jar,war,." and "..x" gives
        // ".x". Null or empty input is returned unchanged, and String.split drops trailing empty
        // elements, so "a,b," gives "a,b".
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        else {
            String result = "";
            String[] split = input.split(",");

            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                // The length check keeps a lone "." as it is instead of turning it into an empty
                // entry.
                if (s.startsWith(".") && s.length() > 1) {
                    s = s.substring(1);
                }

                // A comma is appended to every element except the last, so the separators match
                // the split.
                if (i < split.length - 1) {
                    s += ",";
                }

                result += s;
            }

            return result;

        }
    }

    /**
     * Records still WAITING were never dispatched, so only other records go through the base class
     * cancellation. Errors from it are logged, not rethrown. In every case the record is set
     * CANCELLED and a check for the agent's next record is queued.
     */
    @Override
    public boolean cancelPluginExecution(final SourceConfigExecutionRecord record)
            throws Exception {
        boolean result = false;

        try {
            if (!record.getStatus().equals(SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING)) {
                super.cancelPluginExecution(record);
            }
            else {
                log.warn("Cancelled a plugin execution which had no dialog.");
            }
        }
        catch (Exception e) {
            log.error("Error while cancelling source import", e);
        }

        if (log.isTraceEnabled()) {
            StringBuilder msgBdr = new StringBuilder();
            Agent agn = record.getAgent();

            msgBdr.append("Setting cancelled status for record: [")
                    .append("record:").append(record.toString()).append(",")
                    .append("agent:").append(agn.getName()).append("(")
                    .append(agn.getId().toString()).append(")")
                    .append("]");
            log.trace(msgBdr.toString());
        }

        // Set even when the base cancellation threw, since that exception was already caught
        // above.
        record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED);

        // Captured as a final local so the anonymous Runnable can use it after this method
        // returns.
        final Agent agent = record.getAgent();

        // Handed to the transaction manager's finally-work queue instead of running inline, so the
        // next-record check runs as separate work from this cancellation.
        UDTxManagerLookup.get()
                .queueFinallyWork(new Runnable() {
                    public void run() {
                        SourceConfigExecutionService.getInstance().checkForNextSourceConfig(agent);
                    }
                });
        return result;
    }

    /**
     * With an agent, runs the runner for it synchronously on this thread. With null, fetches the
     * next records for idle agents and runs the runner for each record's agent. Each runner opens
     * its own transaction inside the one begun here and swallows its own errors.
     */
    public void checkForNextSourceConfig(Agent agent) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            if (agent != null) {
                new NextSourceConfigRunner(agent).run();
            }
            else {
                log.trace("checkForNextSourceConfig() was passed a null Agent object");
                List<SourceConfigExecutionRecord> recs =
                        FactoryLookup.getSourceConfigExecutionRecordFactory()
                                .getNextExecutionRecordsForIdleAgents();
                for (SourceConfigExecutionRecord recordFromIdle : recs) {
                    Agent agentFromRecord = recordFromIdle.getAgent();
                    // Records without an agent are skipped rather than failing the loop.
                    if (agentFromRecord != null) {
                        new NextSourceConfigRunner(agentFromRecord).run();
                    }
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Resolution order: the component's agent, then a free agent carrying the component's tag,
     * then the system default agent, then a free agent carrying the system tag. It throws a
     * TranslatableException when neither the default agent nor the system tag yields one. Runs as
     * the system user and restores the caller's user in the finally.
     */
    public Agent getIntegrationAgent(Component component) {
        SecurityUser currentUser = UserLookup.getUser();
        Agent agent = null;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            agent = component.getIntegrationAgent();
            Tag tag = null;
            List<Agent> agents = new ArrayList<Agent>();

            if (agent == null) {
                log.debug(String.format("No source configuration agent set on component: %s.", component.getName()));

                tag = component.getIntegrationTag();

                if (tag == null) {
                    log.debug(String.format("No source configuration tag set on component: %s.", component.getName()));
                }
                else {
                    // Collects agents with this tag in each fully functional status before asking
                    // the factory which of them is free.
                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(agentFactory.getAgentsForTagAndStatus(tag, status));
                    }

                    if (agents.size() > 0) {
                        agent = getNextAvailableAgent(agents);

                        if (agent == null) {
                            log.debug(String.format("No source configuration agent found available for component: %s",
                                    component.getName()));
                        }
                    }
                }
            }

            // Also reached when the component's tag had agents but none was free, so component
            // settings fall back to system defaults.
            if (agent == null) {
                log.debug("Checking default settings for the agent to use for version imports.");

                agent = SystemConfiguration.getInstance().getArtifactAgent();

                if (agent == null) {
                    log.debug("No default source configuration agent set.");

                    tag = SystemConfiguration.getInstance().getIntegrationTag();

                    // Neither a default agent nor a default tag is configured, so there is nothing
                    // left to try.
                    if (tag == null) {
                        throw new TranslatableException(
                            "You need to set an agent or agent tag to use for version imports before running a " +
                            "source configuration integration."
                        );
                    }

                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(agentFactory.getAgentsForTagAndStatus(tag, status));
                    }

                    if (agents.size() > 0) {
                        agent = getNextAvailableAgent(agents);

                        if (agent == null) {
                            log.debug(String.format("No source configuration agent found available for component: %s",
                                    component.getName()));
                        }
                    }

                    // The system tag matched no agents or none was free.
                    if (agent == null) {
                        throw new TranslatableException(
                            "No agents for importing versions are configured or all agents for importing " +
                            "versions are offline."
                        );
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        return agent;
    }


    /**
     * Delegates the choice to the record factory's getFreeAgent, run as the system user; returns
     * null when it finds no free agent.
     */
    private Agent getNextAvailableAgent(List<Agent> agents) {
        Agent agent = null;
        SecurityUser currentUser = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            agent = getSourceConfigExecutionRecordFactory().getFreeAgent(agents);
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        return agent;
    }

    /**
     * True only when the tag has at least one agent and every one of them has the "Manage Version
     * Imports" action. An empty tag gives false, and so does a tag with three agents where one
     * lacks the action.
     */
    public boolean canAssignTag(Tag tag) {
        boolean result = true;

        List<Agent> agents = agentFactory.getAgentsForTag(tag);

        if (agents.size() == 0) {
            result = false;
        }

        for (Agent agent : agents) {
            if (!agent.hasAction("Manage Version Imports")) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Builds the endpoint list the import token is restricted to. Most entries appear twice, once
     * keyed by component id and once by component name, so callers may identify the component
     * either way. Entries with a required "component" query value only match when that parameter
     * equals the given id or name.
     */
    private List<VerbToUrl> getVersionImportEndpointRestrictions(String componentName, String componentId) {
        List<VerbToUrl> result = new ArrayList<VerbToUrl>();

        VerbToUrl createVersion = new VerbToUrl(Verb.POST, "/cli/version/createVersion");
        createVersion.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(createVersion);

        VerbToUrl createVersionByName = new VerbToUrl(Verb.POST, "/cli/version/createVersion");
        createVersionByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(createVersionByName);

        VerbToUrl getComponentVersions = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentId
            + "/versions/*");
        result.add(getComponentVersions);

        VerbToUrl getComponentVersionsByName = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentName
            + "/versions/*");
        result.add(getComponentVersionsByName);

        // This entry, the version properties entry and the version DELETE entry carry no component
        // parameter or component path, so they are not tied to this component.
        VerbToUrl uploadArtifacts = new VerbToUrl(Verb.POST, "/cli-internal/version/addVersionFilesFull");
        result.add(uploadArtifacts);

        VerbToUrl updateSourceConfigProperty = new VerbToUrl(Verb.PUT, "/rest/deploy/component/" + componentId
            + "/updateSourceConfigProperties/*");
        result.add(updateSourceConfigProperty);

        VerbToUrl updateSourceConfigPropertyByName = new VerbToUrl(Verb.PUT, "/rest/deploy/component/"
            + componentName + "/updateSourceConfigProperties/*");
        result.add(updateSourceConfigPropertyByName);

        VerbToUrl setVersionProperty = new VerbToUrl(Verb.PUT, "/cli/version/versionProperties");
        result.add(setVersionProperty);

        VerbToUrl addComponentVersionStatus = new VerbToUrl(Verb.PUT, "/cli/version/addStatus");
        addComponentVersionStatus.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(addComponentVersionStatus);

        VerbToUrl addComponentVersionStatusbyName = new VerbToUrl(Verb.PUT, "/cli/version/addStatus");
        addComponentVersionStatusbyName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(addComponentVersionStatusbyName);

        VerbToUrl addComponentVersionLink = new VerbToUrl(Verb.PUT, "/cli/version/addLink");
        addComponentVersionLink.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(addComponentVersionLink);

        VerbToUrl addComponentVersionLinkByName = new VerbToUrl(Verb.PUT, "/cli/version/addLink");
        addComponentVersionLinkByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(addComponentVersionLinkByName);

        // The path ends in a wildcard, covering a version given as the last segment.
        VerbToUrl deleteComponentVersion = new VerbToUrl(Verb.DELETE, "/rest/deploy/version/*");
        result.add(deleteComponentVersion);

        VerbToUrl getLatestComponentVersion = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentId
            + "/latestVersion");
        result.add(getLatestComponentVersion);

        VerbToUrl getLatestComponentVersionByName = new VerbToUrl(Verb.GET, "/rest/deploy/component/"
            + componentName + "/latestVersion");
        result.add(getLatestComponentVersionByName);

        VerbToUrl getVersionId = new VerbToUrl(Verb.GET, "/cli/version/getVersionId");
        getVersionId.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(getVersionId);

        VerbToUrl getVersionIdByName = new VerbToUrl(Verb.GET, "/cli/version/getVersionId");
        getVersionIdByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(getVersionIdByName);

        VerbToUrl createZOSVersion = new VerbToUrl(Verb.POST, "/cli/version/createZOSVersion");
        createZOSVersion.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(createZOSVersion);

        VerbToUrl createZOSVersionWithName = new VerbToUrl(Verb.POST, "/cli/version/createZOSVersion");
        createZOSVersionWithName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(createZOSVersionWithName);

        return result;
    }

    /**
     * Looked up on each call instead of being cached in a field.
     */
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
