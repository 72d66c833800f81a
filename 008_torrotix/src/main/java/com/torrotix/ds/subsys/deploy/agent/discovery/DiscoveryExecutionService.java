/*
 * Starts discovery, configure or apply, and compare-config plugin commands against a resource's
 * agent, and tracks each run with a DiscoveryExecutionRecord. Each entry point builds a property
 * context from the resource and agent, creates a record, mints a time-limited auth token for a
 * dedicated user, stores the token id on the record and picks a listener type. Shared
 * runDiscoveryCommand overloads then resolve the command's property defaults and send the step
 * either as an AgentCommand or through executePluginStep. The service is a singleton whose record
 * factory is looked up once, when the instance is built.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DiscoveryExecutionService extends PluginExecutionService<DiscoveryExecutionRecord> {

    /**
     * Eagerly created single instance; the private constructor means getInstance is the only way
     * to reach it.
     */
    private static DiscoveryExecutionService instance = new DiscoveryExecutionService();
    private static final Logger log = Logger.getLogger(DiscoveryExecutionService.class);
    /**
     * Relative path passed as the work directory name for every command this service sends.
     */
    private static String TEMP_WORK_DIR = "../var/temp";
    /**
     * Property name under which the resolved full resource configuration is passed to the command.
     * It is also the single name in the set of properties whose environment variable references
     * are kept.
     */
    private static String FULL_RESOURCE_CONFIG_PROPERTY = "fullResourceConfiguration";

    /**
     * Field initializer, so the lookup runs when the singleton is constructed.
     */
    private final DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory
            = FactoryLookup.getDiscoveryExecutionRecordFactory();

    public static DiscoveryExecutionService getInstance() {
        return instance;
    }

    private DiscoveryExecutionService() {

    }

    /**
     * Run all commands declared in the descriptor as having autoDiscovery.
     */
    public void runAutoDiscoverySteps(Resource res) {

        // get all commands in a plugin that have type of autoDiscovery
        List<Command> commands = getAutomationPluginFactory().getLatestPluginCommandsWithAutoDiscovery();

        // Commands run one after another, and nothing here catches exceptions. A throw from one
        // command stops the rest of the loop.
        for (Command cmd : commands) {
            runAutoDiscoveryCommand(res, cmd);
        }
    }

    /**
     * Get a property context initialized with the given resource and agent
     */
    private PropertyContext getPropertyContextFromAgentAndResourceForCommand(Resource res, Command command, Agent agent) {
        // get a Property Context that is setup like a Resource
        PropertyContext propContext = PropertyContext.create();
        // System properties go onto the context's own property sheet first, then resource and
        // agent properties.
        PropertyContextHelper.getInstance().addSystemProperties(propContext, propContext.getPropSheet());
        PropertyContextHelper.getInstance().addResourceAndAgentProperties(propContext, propContext.getPropSheet(), res, agent);
        return propContext;
    }


    /**
     * Run the configure or apply configuration command on given resource
     */
    public DiscoveryExecutionRecord runAutoConfigureCommand(Resource res, Command command) {
        // getAgent throws if the root agent is offline, so in that case no record or token is
        // created.
        Agent agent = getAgent(res);
        // No continuations are passed, so the listener gets null for both success and failure.
        return runAutoConfigureCommand(res, command, agent, null, null);

    }

    public DiscoveryExecutionRecord runAutoConfigureCommand(Resource res, Command command, Agent agent, Continuation successCont, Continuation failureCont) {
        PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);

        // create execution record to track execution
        DiscoveryExecutionRecord.DiscoveryExecutionAction action = DiscoveryExecutionRecord.DiscoveryExecutionAction.CONFIGURE;
        // Only APPLY_CONFIGURATION is recorded as APPLY; every other command type is recorded as
        // CONFIGURE.
        if (PluginCommandType.APPLY_CONFIGURATION.equals(command.getType())){
            action = DiscoveryExecutionRecord.DiscoveryExecutionAction.APPLY;
        }

        DiscoveryExecutionRecord discoveryExecutionRecord = createExecutionRecord(command, res, agent, action);

        // create authToken for runCommand.
        AuthToken token = generateConfigureAuthToken();
        // Only the token id is stored on the record. The token string itself goes to the agent
        // through the environment.
        discoveryExecutionRecord.setAuthToken(token.getId());
        ApplyConfigExecutionListener listener = new ApplyConfigExecutionListener(
                discoveryExecutionRecord, successCont, failureCont);

        // Goes through the overload that also attaches the resolved full resource configuration.
        runDiscoveryCommand(command, res, agent, listener, discoveryExecutionRecord, propContext, token.getToken());
        return discoveryExecutionRecord;

    }




    /**
     * Run the CompareConfigCommand on given resource
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource resource, Command command) {

        // Throws before any record is created if the resource's root agent is offline.
        Agent agent = getAgent(resource);
        return runCompareConfigCommand(resource, command, agent, null, null);
    }


    /**
     * Same sequence as runAutoConfigureCommand, but always records COMPARE and uses a compare
     * listener.
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource res, Command command, Agent agent, Continuation successCont, Continuation failureCont) {
        PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);
        DiscoveryExecutionRecord discoveryExecutionRecord = createExecutionRecord(command, res, agent, DiscoveryExecutionRecord.DiscoveryExecutionAction.COMPARE);

        // create authToken for runCommand.
        AuthToken token = generateConfigureAuthToken();
        discoveryExecutionRecord.setAuthToken(token.getId());
        CompareConfigExecutionListener listener = new CompareConfigExecutionListener(discoveryExecutionRecord, successCont, failureCont);

        runDiscoveryCommand(command, res, agent, listener, discoveryExecutionRecord, propContext, token.getToken());
        return discoveryExecutionRecord;
    }

    /**
     * Run a command that has type autoDiscovery
     */
    private void runAutoDiscoveryCommand(Resource res, Command command) {
        log.debug ("Running autoDiscovery command : " + command.getName());
        // Uses res.getAgent() rather than the root agent, and makes no online check.
        Agent agent = res.getAgent();
        // get a Property Context that is setup like a Resource
        PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);

        // get prop defs for the command, and resolve values in PropContext above
	Map<String, String> propsMap = new HashMap<String,String>();
	// Defaults are keyed by property name, so a repeated name keeps the last default.
	List<PropDef> propDefs = command.getPropSheetDef().getPropDefList();
	    for (PropDef propDef : propDefs){
		propsMap.put(propDef.getName(), propDef.getDefaultValue());
	    }
		    
	  // Resolves references in the default values against the resource and agent context.
	  Map<String, String> resolvedProps = propContext.getResolvedProperties(propsMap);
          
        // create execution record to track execution
        DiscoveryExecutionRecord discoveryExecutionRecord = this.discoveryExecutionRecordFactory.createDiscoveryExecutionRecord(command,
                res, agent, DiscoveryExecutionRecord.DiscoveryExecutionAction.CONFIGURE);

        // create authToken for runCommand.
        AuthToken token = generateDiscoveryAuthToken();
        discoveryExecutionRecord.setAuthToken(token.getId());
        AutoDiscoverExecutionListener listener = new AutoDiscoverExecutionListener(discoveryExecutionRecord);


        // Calls the lower-level overload directly, so auto-discovery commands get no
        // fullResourceConfiguration property. Their secure values come only from the context.
        runDiscoveryCommand(res, res.getAgent(), command, listener, resolvedProps,
                propContext.getSecureValues().getUnmodifiableUnencryptedSet(),
                discoveryExecutionRecord, token.getToken());


    }


    /**
     * Expiry is configured in seconds and converted to milliseconds. For example, 3600 gives an
     * expiration of now plus 3,600,000 ms.
     */
    public AuthToken generateDiscoveryAuthToken() {
        return generateAuthToken(UserLookup.getDiscoveryUser(),
            "Auto Discovery Token", System.currentTimeMillis() + SystemConfiguration.getInstance().
                getDiscoveryTokenExpiry() * 1000L);
    }

    public AuthToken generateConfigureAuthToken() {
        return generateAuthToken(UserLookup.getConfigureUser(),
            "Auto Configure Token", System.currentTimeMillis() + SystemConfiguration.getInstance().
                getConfigureTokenExpiry() * 1000L);
    }

    /**
     * Switches the thread's current user to the system user to create the token. The finally block
     * restores the caller's user even when creation fails. A checked AirSecurityException is
     * rethrown as an unchecked RuntimeException.
     */
    private AuthToken generateAuthToken(SecurityUser user, String message, long expiration) {
        SecurityUser adminUser = UserLookup.getSystemUser();
        SecurityUser curUser = UserLookup.getUser();
        UserLookup.setUser(adminUser);

        AuthToken result = null;
        try {
            result = SecurityConfiguration.getAuthTokenFactory().
                createAuthToken(user, expiration, message, null, null);
        }
        catch (AirSecurityException e) {
            throw new RuntimeException("Unexpected security error", e);
        }
        finally {
            UserLookup.setUser(curUser);
        }

        return result;
    }

    private void runDiscoveryCommand(Command command, Resource res, Agent agent,
                             DiscoveryExecutionListener listener,
                             DiscoveryExecutionRecord record, PropertyContext propContext, String token) {

        // Builds a name-to-default map the same way as runAutoDiscoveryCommand, then resolves it
        // against the context.
        Map<String, String> propsMap = new HashMap<String,String>();
        List<PropDef> propDefs = command.getPropSheetDef().getPropDefList();
        for (PropDef propDef : propDefs){
            propsMap.put(propDef.getName(), propDef.getDefaultValue());
        }

        Map<String, String> resolvedProps = propContext.getResolvedProperties(propsMap);
        // Starts as the context's secure values. It stays that way if building the resource
        // configuration below fails.
        SecurePropSet finalSecureValues=propContext.getSecureValues();

        try{
            Set<String> resourceSecValues = new HashSet<String>();
            // The call also collects the configuration's secret values into resourceSecValues,
            // which are added to the secure set below.
            String resourceConfigurationString = res.getFullResourceConfiguration(resourceSecValues).toString();
            // mask ${...} references without a colon so they survive property resolution unchanged
            String startToken = UUID.randomUUID().toString();
            String endToken = UUID.randomUUID().toString();
            // Matches ${name} where name has no colon. For example, in "a=${p:x} b=${HOME}" only
            // ${HOME} matches, so p:x is resolved and ${HOME} is left for the agent.
            Pattern pattern = Pattern.compile("\\$\\{([^:]+)\\}");
            Matcher matcher = pattern.matcher(resourceConfigurationString);
            // Replaces each match with startToken + name + endToken using the $1 group. The random
            // UUIDs are unlikely to collide with real text, so resolution leaves them alone.
            resourceConfigurationString = matcher.replaceAll(startToken + "$1" + endToken);
            resourceConfigurationString = propContext.getResolvedProperty(resourceConfigurationString);
            // Turns the markers back into ${ and }, restoring the masked references exactly.
            resourceConfigurationString = resourceConfigurationString.replace(startToken, "${");
            resourceConfigurationString = resourceConfigurationString.replace(endToken, "}");

            resolvedProps.put(FULL_RESOURCE_CONFIG_PROPERTY, resourceConfigurationString);
            // The combined set is the context's secure values plus the resource configuration's
            // secret values.
            finalSecureValues = new SecurePropSet(propContext.getSecureValues());
            finalSecureValues.addAll(resourceSecValues);

        }catch(Exception e){
            // Any failure is only logged. The command still runs, without
            // fullResourceConfiguration and with only the context's secure values.
            log.error("error getting fullresourceconfiguration", e);
        }

        runDiscoveryCommand(res, agent, command, listener,
                resolvedProps, finalSecureValues.getUnmodifiableUnencryptedSet(),
                record, token);

    }

    /**
     * General helper for running a command on the agent. Sets environment
     * variables, the work dir name and the listener state for the command.
     */
    private void runDiscoveryCommand(Resource resource, Agent agent, Command command, DiscoveryExecutionListener listener,
                             Map<String, String> propsMap, Set<String> securePropValues,
                             DiscoveryExecutionRecord record, String token) {

        // The external URL is sent both as AH_WEB_URL in the environment and, on the plugin-step
        // path, as an argument.
        String agentWebUrl = SystemConfiguration.getInstance().getExternalURL();
        Map<String, String> environment = new HashMap<String, String>();
        environment.put("AH_WEB_URL", agentWebUrl);
        environment.put("AUTH_TOKEN", token);

        //create new secure list that contains the authToken
        securePropValues = new HashSet<String>(securePropValues);
        // The parameter was first replaced with a new HashSet, so adding the token does not touch
        // the caller's set. The token is then treated as a secure value like the others.
        securePropValues.add(token);

        Set<String> propNamesToKeepEnvVarsIn = new HashSet<String>();
        propNamesToKeepEnvVarsIn.add(FULL_RESOURCE_CONFIG_PROPERTY);


        // The impersonation token is resolved once and used by both dispatch paths.
        ImpersonationToken impToken = resource.getImpersonationToken(agent, true);

        // The AgentCommand path needs both the feature flag and the agent's own mode; otherwise
        // the generic plugin step is used.
        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
            // Plugin command step
            AgentCommand cmd = new AgentCommand();
            // The command reuses the record's id, which ties agent results back to this record.
            cmd.setId(record.getId());

            // A new command starts as NEW with an INCOMPLETE outcome until the agent reports back.
            cmd.setOutcome(CommandOutcome.INCOMPLETE);
            cmd.setState(CommandState.NEW);

            cmd.setAgentId(agent.getAgentId());
            cmd.setStepName(command.getName());
            cmd.setPluginId(command.getPlugin().getPluginId());
            cmd.setPluginVer(command.getPlugin().getPluginVersion().toString());
            cmd.setWorkDirName(TEMP_WORK_DIR);
            cmd.setProps(propsMap);
            cmd.setEnvProps(environment);
            cmd.setSecureValues(securePropValues);
            cmd.setPropNamesToKeepEnvVarsIn(propNamesToKeepEnvVarsIn);
            cmd.setImpersonationToken(impToken);

            // The listener writes its state into the command before dispatch, so completion
            // handling can find it.
            listener.addStateToAgentCommand(cmd);
            getAgentCommandService().runCommand(cmd, null);
            // The record is marked acked and time-stamped only after runCommand returns without
            // throwing.
            record.setAcked(true);
            record.setRequestTime(System.currentTimeMillis());
        }
        else {
            // Runs as the thread's current user, with the same work dir, properties, environment,
            // secure values and token as the AgentCommand path.
            executePluginStep(
                    record,
                    command.getPlugin(),
                    listener,
                    command.getName(),
                    TEMP_WORK_DIR,
                    propsMap,
                    environment,
                    securePropValues,
                    propNamesToKeepEnvVarsIn,
                    impToken,
                    null,
                    agentWebUrl,
                    UserLookup.getUser(),
                    token);
        }





    }

    private DiscoveryExecutionRecord createExecutionRecord(Command command, Resource res, Agent agent, DiscoveryExecutionRecord.DiscoveryExecutionAction actionType) {
        // Logs the command and resource names before delegating to the factory with the given
        // action.
        log.debug ("Running Discovery command : " + command.getName() + " on resource " + res.getName());

        // create execution record to track execution
        DiscoveryExecutionRecord discoveryExecutionRecord = this.discoveryExecutionRecordFactory.createDiscoveryExecutionRecord(command,
                res, agent, actionType);
        return discoveryExecutionRecord;
    }

    private Agent getAgent(Resource resource){
        Agent agent = resource.getRootAgent();

        // An offline root agent stops the run with a translated message naming the agent.
        if (!agent.isOnline()) {
            throw new RuntimeException(TranslateUtil.getInstance().
                    getValue("Agent %s is not online", new Object[]{agent.getName()}));
        }
        return agent;
    }

    /**
     * Looked up on each call rather than cached like the record factory.
     */
    private AutomationPluginFactory getAutomationPluginFactory(){
        return FactoryLookup.getAutomationPluginFactory();
    }

}
