/*
 * Gives other components one place to run a plugin command on an agent, ask that agent to upload
 * the logs of a running command, or cancel a command. Every method looks up the plugin runtime
 * client in the service registry on each call. Commands are addressed through a JMS endpoint URI
 * built from the agent's endpoint id.
 */
package com.torrotix.ubuild.services.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.ubuild.domain.agent.Agent;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Entry point for other components to execute a plugin step.
 *
 */
public class PluginCommandExecutionService {
    private final static Logger log = Logger.getLogger(PluginCommandExecutionService.class);

    
    /**
     * Four arguments are required and are checked before any remote work; the properties,
     * environment, secure values, log upload, impersonation token and post-processing script are
     * passed on without checks. The result comes back asynchronously through the callback, and the
     * dialogue id returned here identifies the running step.
     */
    public String executePluginCommand(Agent agentIn, PluginCommandExecutionCallback callbackIn, PluginCommand commandIn, String workingDirectoryIn, 
                                Map<String, String> propertiesIn, Map<String, String> envPropertiesIn, Set<String> secureValuesIn, PluginCommandLogUpload logUpload, 
                                ImpersonationToken impersonationTokenIn, String postProcessingScriptIn) throws Exception {
        if (agentIn == null) {
            throw new IllegalArgumentException("Agent is required to execute plugin step.");
        }

        if (callbackIn == null) {
            throw new IllegalArgumentException("Callback is required to execute plugin step.");
        }
        
        if (commandIn == null) {
            throw new IllegalArgumentException("Plugin command is required to execute plugin step.");
        }
        
        if (workingDirectoryIn == null) {
            throw new IllegalArgumentException("Working directory is required to execute plugin step.");
        }
        
        final PluginRuntimeClient client = ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);

        // Create a JMS URI
        final URI endpointURI = new URI("jms", agentIn.getEndpointId(), null, null);
        
        final Plugin plugin = commandIn.getPlugin();
        // The listener routes completion to the callback and routes both failure and cancellation
        // to its failure method.
        final DefaultPluginExecutionListener listener = new DefaultPluginExecutionListener(callbackIn);
        
        final SaDialogue dialogue = 
                client.executePluginStep(endpointURI, 
                                         listener, 
                                         plugin.getPluginId(), 
                                         plugin.getPluginVersion().toString(), 
                                         commandIn.getName(), 
                                         workingDirectoryIn, 
                                         propertiesIn, 
                                         envPropertiesIn, 
                                         secureValuesIn, 
                                         logUpload, 
                                         impersonationTokenIn, 
                                         postProcessingScriptIn,
                                         null);
        
        return dialogue.getDialogueId().toString();
    }
    
    /**
     * Blocks the calling thread until the agent reports the upload result or 10000 ms (10 s) pass,
     * throwing in either failure case.
     */
    public void requestLogUpload(Agent agentIn, String logAccessIdIn, PluginCommandLogUpload logUpload) throws Exception {
        if (agentIn == null) {
            throw new IllegalArgumentException("Agent is required to retrieve the log of the running plugin step.");
        }

        if (logAccessIdIn == null) {
            throw new IllegalArgumentException("Log Access Id is required to retrieve the log of the running plugin step.");
        }

        final PluginRuntimeClient client = ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);
        
        // Create a JMS URI
        final URI endpointURI = new URI("jms", agentIn.getEndpointId(), null, null);
        // The access id must be in UUID form; any other string makes UUID.fromString throw
        // IllegalArgumentException before any request is sent.
        final UUID stepDialogueId = UUID.fromString(logAccessIdIn);
        final DefaultPluginLogListener listener = new DefaultPluginLogListener();
        client.uploadLogsForExecutingPluginStep(endpointURI, stepDialogueId, logUpload, listener);
        // A fresh listener is made for each request, so each call waits only on its own upload.
        listener.waitForLogUpload(10000);
    }
    
    /**
     * The agent is only checked for null; cancellation goes by dialogue id alone, and that id is
     * passed on without a check.
     */
    public void abortExecution(Agent agentIn, UUID dialogueIdIn) throws Exception {
        if (agentIn == null) {
            throw new IllegalArgumentException("Agent is required to retrieve the log of the running plugin step.");
        }
        
        final PluginRuntimeClient client = ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);
        client.cancelPluginStep(dialogueIdIn);
    }
}
