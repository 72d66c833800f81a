/*
 * Abstract base for services that run a plugin step on an agent for one type of execution record,
 * and that cancel the step or fetch its logs. Every operation finds the running step through the
 * record's dialogue id. Cancel and log upload choose between the agent command/message services
 * (when the Comm2017 feature is on) and the legacy plugin runtime client. executePluginStep builds
 * a PluginStepRunner bound to that dialogue id, runs it now or queues it until the active
 * transaction commits, then stamps the record's request time in its own transaction.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class PluginExecutionService<T extends PluginExecutionRecord> {

    private static final Logger log = Logger.getLogger(PluginExecutionService.class);

    /**
     * Cancels a plugin execution.
     * @param record The record to cancel
     * @throws Exception if an error occurs
     * @return <code>true</code> if the cancel signal was sent successfully
     */
    public boolean cancelPluginExecution(T record) throws Exception {
        // The result is false only when the record has no dialogue id; otherwise it is true once a
        // cancel has been issued on either path, which does not show that the step has stopped.
        boolean result = false;
        UUID dialogueId = record.getDialogueId();
        if (dialogueId != null) {
            // Short-circuit evaluation: with the feature off, the command service is never called;
            // with it on, the runtime client is used only when cancelCommand returns false.
            if (!Features.isComm2017Enabled() || !(getAgentCommandService().cancelCommand(dialogueId))) {
                // If could not cancel via command service, fall back to the plugin runtime client
                PluginRuntimeClient client = (PluginRuntimeClient) ServiceRegistry.getInstance()
                    .getInstance(PluginRuntimeClient.class);
                client.cancelPluginStep(dialogueId);
            }
            result = true;
        }
        else {
            log.warn("Cancelled a plugin execution which had no dialog.");
        }
        return result;
    }

    /**
     * Requests a log upload for a given record.
     * @param record The record to request a log of
     * @throws Exception if an error occurs
     * @return <code>true</code> if the operation was successful.
     */
    public boolean requestLogUpload(T record) throws Exception {
        boolean result = false;
        UUID dialogueId = record.getDialogueId();
        if (dialogueId != null) {
            PluginRuntimeClient client = (PluginRuntimeClient) ServiceRegistry.getInstance().getInstance(
                PluginRuntimeClient.class);
            Agent agent = record.getAgent();

            // Both the global feature and the agent's own mode must be on. If either is off, the
            // legacy upload path is taken even on a Comm2017 server.
            if (Features.isComm2017Enabled() && agent.isComm2017Mode()) {
                // Use new communications system
                final AgentCommandFactory agentCommandFactory = FactoryLookup.getAgentCommandFactory();
                // The command is looked up by the step's dialogue id, and its own id is what the
                // streaming message targets.
                AgentCommand cmd = agentCommandFactory.getCommandWithoutEndpointCheck(dialogueId);
                // On this path result is true when a message is sent or streaming is already on, and
                // stays false when no command exists for the dialogue.
                if (cmd != null && !cmd.isLogStreamingMode()) {
                    AgentMessageService msgService = (AgentMessageService) ServiceRegistry.getInstance()
                        .getInstance(AgentMessageService.class);
                    CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
                    msg.setCommandId(cmd.getId());
                    msg.setLogStreamingMode(true);
                    msgService.send(agent.getAgentId(), msg);
                    log.info("Sent log streaming mode enable: cmd=" + cmd.getId());
                    result = true;
                }
                else if (cmd != null) {
                    log.info("Log streaming mode enabled: cmd=" + cmd.getId());
                    result = true;
                }
            }
            else {
                // Use legacy file transfer/jms system
                final String agentWebUrl = SystemConfiguration.getInstance().getExternalURL();
                // getLogUpload would throw when the dialogue id is null, but that case was already
                // excluded above.
                PluginCommandLogUpload logUpload = this.getLogUpload(record, agentWebUrl, UserLookup.getUser());

                try {
                    boolean autoDeleteDialogue = true;

                    // The log dialogue is not auto-deleted; the upload listener removes it when done.
                    autoDeleteDialogue = false;

                    // The call returns the id of a separate log dialogue. That dialogue, not the
                    // step's, is what the listener polls and then removes.
                    UUID logDialogueId = client.uploadLogsForExecutingPluginStep(agent.getJMSURI(), dialogueId, logUpload, autoDeleteDialogue);
                    // Block on the upload until 3000 ms for loop intervals of 300ms
                    PluginLogUploadListener listener = new PluginLogUploadListener(logDialogueId);
                    // waitForLogUpload throws when logs do not arrive in time or report failure,
                    // so the exception leaves this method after the finally runs. The next line is
                    // reached only after a completed, non-failed upload.
                    listener.waitForLogUpload(3000);
                    result = listener.wasSuccessful();
                }
                finally {
                    // The upload's tokens are destroyed whether the wait succeeded or threw.
                    logUpload.destroyTokens();
                }
            }
        }
        return result;
    }

    /**
     * Builds an upload whose URL is keyed by the record's dialogue id. A null or system requesting
     * user is replaced by the admin user before the auth header is built. The same auth header
     * source is shared by the URL source and the upload.
     */
    protected PluginCommandLogUpload getLogUpload(T record, String agentWebUrl, SecurityUser requestingUser) {
        UUID logId = record.getDialogueId();
        if (logId == null) {
            throw new IllegalArgumentException("Plugin record " + record + " does not have a log upload ID set.");
        }

        if (requestingUser == null || requestingUser.isSystem()) {
            requestingUser = UserLookup.getAdminUser();
        }

        AuthHeaderSourceImpl authHeaderSource = new AuthHeaderSourceImpl(requestingUser.getId());
        UploadUrlSourceImpl uploadUrlSource = new UploadUrlSourceImpl(agentWebUrl, logId, authHeaderSource);
        PluginCommandLogUpload logUpload = new PluginCommandLogUpload(uploadUrlSource);
        logUpload.setAuthHeaderSource(authHeaderSource);
        return logUpload;
    }

    /**
     * The step is handed off first, run or queued, and the request time is written afterward in a
     * separate begin/commit/end block. A failure while writing the time does not undo the handoff.
     */
    protected final void executePluginStep(T request, 
                                           Plugin plugin,
                                           PluginExecutionListener listener,
                                           String stepName,
                                           String workDir,
                                           Map<String, String> stepProperties,
                                           Map<String, String> environmentProperties,
                                           Set<String> secureValues,
                                           Set<String> propertyNamesToKeepEnvVarsIn,
                                           ImpersonationToken impersonationToken,
                                           String postProcessingScript,
                                           String agentWebUrl,
                                           SecurityUser requestingUser,
                                           String token) {
        PluginStepRunner pluginStepRunner = new PluginStepRunner(request.getAgent(), 
                                                                 listener,
                                                                 this.getLogUpload(request, agentWebUrl, requestingUser),
                                                                 plugin);
        // Output properties are keyed by the record's dialogue id plus the caller's token.
        pluginStepRunner.setOutputPropsInfo(request.getDialogueId(), token);
        pluginStepRunner.getBuilder()
            .setStepName(stepName)
            .setWorkDirName(workDir)
            .setProps(stepProperties)
            .setEnvProps(environmentProperties)
            .setSecureValues(secureValues)
            .setPropNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
            .setImpersonationToken(impersonationToken)
            .setPostProcBody(postProcessingScript)
            .setPredefinedDialogueId(request.getDialogueId());

        executePluginStep(pluginStepRunner);

        // update request to indicate that it was requested
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Hibernate's merge returns the managed instance, so the time is set on that copy. The
            // caller's object is not updated, because only the local variable is reassigned.
            request = (T) txman.getSession().merge(request);
            request.setRequestTime(System.currentTimeMillis());
            txman.commit();
        } 
        finally {
            txman.end();
        }
    }

    protected void executePluginStep(PluginStepRunner pluginStepRunner) {
        // Defer running the step until an active transaction commits
        TxManager txManager = UDTxManagerLookup.get();
        if (txManager.isActive()) {
            // Otherwise the runner executes synchronously on the calling thread. The method is
            // protected and non-final, so subclasses can replace the scheduling.
            txManager.queuePostCommitWork(pluginStepRunner);
        } 
        else {
            pluginStepRunner.run();
        }
    }

    protected AgentCommandService getAgentCommandService() {
        return (AgentCommandService) ServiceRegistry.getInstance().getInstance(AgentCommandService.class);
    }

}
