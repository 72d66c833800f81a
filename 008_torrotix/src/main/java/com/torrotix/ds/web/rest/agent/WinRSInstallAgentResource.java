/*
 * Installs agents on remote Windows hosts by running a WinRS automation plugin command. Both PUT
 * endpoints parse a JSON body, load a stored set of install properties by id, optionally save team
 * mappings, and commit the transaction. They then hand each agent name to
 * winrsInstallAgentInternal. That method builds the command's property map and dispatches it
 * through the WinRS agent named in the system configuration, either as a queued agent command or
 * through the plugin execution service. Any exception raised while handling a request is rethrown
 * as a UIException, using the translated message when one exists.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSExecutionListener;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/winrsInstallAgent")
public class WinRSInstallAgentResource {
    /**
     * Used to look up the latest plugin version by name; the command looked up inside that plugin
     * happens to carry the same text.
     */
    public static final String WINRS_PLUGIN_NAME = "WinRS Agent Install";
    public static final String WINRS_INSTALL_COMMAND_NAME = "WinRS Agent Install";

    private static final Logger log = Logger.getLogger(WinRSInstallAgentResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Each call builds a fresh object outside the JAX-RS container, so uriInfo is not injected on
     * instances made here.
     */
    public static WinRSInstallAgentResource getInstance() {
        return new WinRSInstallAgentResource();
    }

    /***
     * PUT to /agent/winrsInstallAgent/{agentId}
     * 
     * @param agentParam
     *            the existing agent to install.
     * @param jsonStr
     *            a serialized json object.
     *            <ul>                    
     *              <li>teamMappings - optional. list of teams to add.
     *              <li>agentInstallProps - id of WinRSAgentInstallProperties
     *              <li>username - optional. Remote server username
     *              <li>password - optional. Remote server password
     *            </ul>
     * @throws UIException
     */
    @PUT
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrInstallAgentFromInstallable(@PathParam(value = "agentId") AgentParam agentParam,
            String jsonStr) throws UIException {
        // The permission is checked before the body is parsed, so an unauthorized caller never
        // reaches the JSON handling.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        JSONArray teamMappings = null;

        try {
            Agent curAgent = agentParam.getValue();

            JSONObject json = new JSONObject(jsonStr);

            // Presence is tested through the string getter; the array is fetched only when that
            // returns non-null, and teamMappings stays null otherwise.
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }

            UUID agentInstallPropsId = JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps");
            WinRSAgentInstallProperties props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(
                    agentInstallPropsId);

            String username = JSONUtilities.getStringFromJsonObject(json, "username");
            String password = JSONUtilities.getStringFromJsonObject(json, "password");

            if (teamMappings != null) {
                AgentResource.getInstance().saveTeamMappings(curAgent, teamMappings);
            }

            // Commits the saved team mappings before the install is dispatched, so they persist
            // even if the install step then throws.
            UDTxManagerLookup.get().commitAndBegin();
            winrsInstallAgentInternal(curAgent.getName(), username, password, props);
        }
        catch (Exception e) {
            // Prefers the localized text of a TranslatableException; any other exception passes
            // its raw message to the UIException.
            if (e instanceof TranslatableException) {
                throw new UIException(((TranslatableException) e).getTranslatedMessage(), e);
            }
            throw new UIException(e.getMessage(), e);
        }
        // Success is signalled only by an empty JSON object; no install progress is returned by
        // this call.
        return new JSONObject();
    }

    /**
     * Bulk variant taking newline-separated host names under "hosts". An agent record is created
     * for each name that has none, and then every host is installed.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrsInstallAgent(String jsonStr) throws UIException {
        JSONArray teamMappings = null;

        try {
            JSONObject json = new JSONObject(jsonStr);

            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }

            // "Manage Teams" is demanded in addition only when the body carries team mappings.
            hasPermissionToRemoteInstallAgents(teamMappings != null);

            UUID agentInstallPropsId = JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps");
            WinRSAgentInstallProperties props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(
                    agentInstallPropsId);

            String hostsString = JSONUtilities.getStringFromJsonObject(json, "hosts");

            String username = JSONUtilities.getStringFromJsonObject(json, "username");
            String password = JSONUtilities.getStringFromJsonObject(json, "password");

            // String.split drops trailing empty strings, so "hostA\nhostB\n" yields two hosts, not
            // three.
            String[] hosts = hostsString.split("\n");

            // The caller's identity is saved so it can be restored in the finally block even when
            // a connected agent aborts the loop.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                // create the requested agents in the database
                for (String hostname : hosts) {
                    Agent agent = getAgentFactory().getAgentForName(hostname);

                    // A missing agent is created with just the host name; an existing disconnected
                    // agent is reused as it is.
                    if (agent == null) {
                        agent = getAgentFactory().createAgent(hostname, null);
                    }
                    else if (agent.isConnected()) {
                        // One connected agent aborts the whole request before any install has been
                        // started.
                        throw new TranslatableException("An agent named %s is already connected to the server.",
                                hostname);
                    }

                    if (teamMappings != null) {
                        new AgentResource().saveTeamMappings(agent, teamMappings);
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }

            // Every agent record and mapping is committed before the first install, so installs
            // begin only after all hosts passed the connection check.
            UDTxManagerLookup.get().commitAndBegin();

            // install the agents
            for (String hostname : hosts) {
                winrsInstallAgentInternal(hostname, username, password, props);
            }
        }
        catch (Exception e) {
            if (e instanceof TranslatableException) {
                throw new UIException(((TranslatableException) e).getTranslatedMessage(), e);
            }
            throw new UIException(e.getMessage(), e);
        }
        return new JSONObject();
    }

    /**
     * Package-private worker shared by both endpoints. It needs a WinRS agent in the system
     * configuration and the WinRS plugin; it dispatches one install command and returns without
     * waiting for its outcome.
     */
    void winrsInstallAgentInternal(String agentName, String username, String password,
            WinRSAgentInstallProperties props) throws GeneralSecurityException {

        // get the winrs agent from the system configuration
        Agent agent = SystemConfiguration.getInstance().getWinRSAgent();
        // Without a configured WinRS agent nothing can run the command, so the install fails with
        // a translatable message.
        if (agent == null) {
            throw new TranslatableException("Agent for running WinRS Agent Installs"
                    + " not configured. Please check System Settings page and configure appropriately.");
        }

        AutomationPlugin plugin = getAutomationPluginFactory().getLatestPluginForName(WINRS_PLUGIN_NAME);
        Command command = plugin.getCommandByName(WINRS_INSTALL_COMMAND_NAME);

        Map<String, String> propsMap = new HashMap<String, String>();
        // A null agent name becomes an empty string here, while agentHost below receives the raw
        // value.
        propsMap.put("agentName", StringUtils.defaultString(agentName));
        propsMap.put("installDirectory", props.getAgentDir());
        propsMap.put("javaHome", props.getJavaHomePath());
        propsMap.put("tempDirectory", props.getTempDirPath());
        propsMap.put("serverHost", props.getServerHost());
        // getServerPort must not be null here, or toString throws before anything is dispatched.
        propsMap.put("serverPort", props.getServerPort().toString());
        // Boolean.getBoolean reads the JVM system property, so an absent property gives "false"
        // and only a case-insensitive "true" gives "true".
        propsMap.put("mutualAuth", String.valueOf(Boolean.getBoolean("server.jms.mutualAuth")));
        // service props
        propsMap.put("installService", "true");
        propsMap.put("agentHost", agentName);
        String serviceName = props.getServiceName();
        // Service settings are sent only when a service name is set; a missing login becomes ""
        // and a missing password becomes "nopass".
        if (serviceName != null) {
            propsMap.put("serviceName", serviceName);
            propsMap.put("autoStartService", String.valueOf(props.isAutoStart()));
            String serUser = props.getServiceUser();
            if (serUser == null) {
                serUser = "";
            }
            propsMap.put("serviceLogin", serUser);
            propsMap
                    .put("servicePassword", (props.getServicePassword() == null) ? "nopass" : props.getServicePassword());
        }

        propsMap.put("serverUrl", SystemConfiguration.getInstance().getExternalURL());
        propsMap.put("username", username);
        propsMap.put("password", password);

        // With a proxy port of 8080, proxyHost takes the server host and proxyPort becomes "8080";
        // without a port both are empty strings.
        propsMap.put("proxyHost", (props.getProxyPort() == null) ? "" : props.getServerHost());
        if (props.getProxyPort() != null) {
            propsMap.put("proxyPort", props.getProxyPort().toString());
        }
        else {
            propsMap.put("proxyPort", "");
        }

        // One token is shared by the listener and by whichever dispatch path runs below.
        String authToken = getAutomationPluginExecutionService().generateNoPermissionAuthToken("WinRS Install Token");
        // Holds the secret values themselves, not their property keys; null secrets are left out.
        HashSet<String> secureProps = new HashSet<String>();
        if (password != null) {
            secureProps.add(password);
        }
        if (props.getServicePassword() != null) {
            secureProps.add(props.getServicePassword());
        }
        WinRSExecutionListener listener = new WinRSExecutionListener(agentName, authToken);

        // The queued agent-command path needs both the global feature flag and an agent running in
        // that mode; otherwise the plugin execution service runs the command directly.
        if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
            Map<String, String> environment = new HashMap<String, String>();
            environment.put("AH_WEB_URL", SystemConfiguration.getInstance().getExternalURL());
            environment.put("AUTH_TOKEN", authToken);
            // The token travels in the environment on this path, so it is added to the secure
            // values here only.
            secureProps.add(authToken);

            // A new command starts as NEW with outcome INCOMPLETE and is addressed to the WinRS
            // agent's endpoint, not to the agent being installed.
            AgentCommand cmd = new AgentCommand();
            cmd.setId(IDGenerator.createID());
            cmd.setOutcome(CommandOutcome.INCOMPLETE);
            cmd.setState(CommandState.NEW);
            cmd.setType(AgentCommandType.WINRS);
            cmd.setAgentId(new AgentId(agent.getEndpointId()));
            cmd.setStepName(command.getName());
            cmd.setPluginId(command.getPlugin().getPluginId());
            cmd.setPluginVer(command.getPlugin().getPluginVersion().toString());
            cmd.setWorkDirName("../var/temp");
            cmd.setProps(propsMap);
            cmd.setEnvProps(environment);
            cmd.setSecureValues(secureProps);

            // The listener records its state on the command before it is handed to the service, so
            // its state travels with the submitted command.
            listener.addStateToAgentCommand(cmd);
            getAgentCommandService().runCommand(cmd, null);
        }
        else {
              // The same token backs the auth header and the upload URL for the host being
              // installed, so command logs are uploaded against that host's install.
              WinRSAuthHeaderSourceImpl authHeaderSource = new WinRSAuthHeaderSourceImpl(authToken);
              WinRSUploadUrlSourceImpl urlSource = new WinRSUploadUrlSourceImpl(agentName, authHeaderSource);

              PluginCommandLogUpload logUpload = new PluginCommandLogUpload(urlSource);

              logUpload.setAuthHeaderSource(authHeaderSource);

              getAutomationPluginExecutionService().runWinRSCommand(agent, command, listener, propsMap, secureProps,
                                                                    logUpload);
        }
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    /**
     * Both checks go through assertAction; the team permission is added only when withTeams is
     * true.
     */
    private void hasPermissionToRemoteInstallAgents(boolean withTeams) {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");

        if (withTeams) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Teams");
        }
    }

    private WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return FactoryLookup.getWinRSAgentInstallPropertiesFactory();
    }
    
    /**
     * Protected so a subclass can supply a different execution service.
     */
    protected AutomationPluginExecutionService getAutomationPluginExecutionService() {
        return AutomationPluginExecutionService.getInstance();
    }

    protected AgentCommandService getAgentCommandService() {
        return ServiceRegistry.getInstance().getInstance(AgentCommandService.class);
    }
}
