/*
 * Logs the outcome of a WinRS agent install step, whether the outcome arrives as an agent command
 * callback or as a plugin execution callback. Each plugin callback for completion, failure or
 * cancellation forwards to the matching command callback with a null command, so both paths
 * produce the same log messages. The agent name and auth token given at construction are copied
 * onto each agent command passed to addStateToAgentCommand.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Handle the WinRS agent install steps listener
 */
public class WinRSExecutionListener implements PluginExecutionListener, AgentCommandListener {

    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(WinRSExecutionListener.class);
    
    /**
     * Set once in the constructor; used in the log messages and copied onto commands by
     * addStateToAgentCommand.
     */
    private final String agentName;
    private final String authToken;

    public WinRSExecutionListener(String agentName, String authToken) {
        super();
        this.authToken = authToken;
        this.agentName = agentName;
    }
    
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        log.debug("got success status for winrs agent install for " + agentName);
    }

    @Override
    public void commandFailed(AgentCommand cmd) {
        log.error("Error running winrs agent install on machine " + agentName + "\nCheck logs/agentintall/" + agentName + " for more information."); 
    }

    @Override
    public void commandCanceled(AgentCommand cmd) {
        log.error("WinRS install step for agent " + agentName + " was cancelled.");
    }

    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        cmd.setAuthToken(authToken);
        cmd.setAgentName(agentName);
    }

    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties properties) {
        // Null is safe here because commandSucceeded, commandFailed and commandCanceled never read
        // their command argument.
        commandSucceeded(null);
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties properties) {
        commandFailed(null);
    }

    /**
     * The execution acknowledgement is ignored; only completion, failure and cancellation are
     * logged.
     */
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        // do nothing

    }

    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties properties) {
        commandCanceled(null);
    }

}
