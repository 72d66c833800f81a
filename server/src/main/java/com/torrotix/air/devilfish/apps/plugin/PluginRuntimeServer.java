/*
 * Runs plug-in steps for the server, one dialogue per step, with handleMessage dispatching on the
 * message type. An exec_step is acknowledged at once and its command is run on a pool thread,
 * which sends exec_response when the command ends. The message thread and the step threads share
 * two concurrent collections. running is checked by a cancel, a resent exec_step and the final
 * exec_ack; cancelled is filled by a cancel and emptied by the step thread. A step's folder
 * outlives the step, serving log_request and the duplicate check, and is deleted with the dialogue
 * only after the step stops running.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.apps.WebUrlUpdatingApp;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactoryImpl;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.log.LogHandlerHttp;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * The agent's side of {@link PluginRuntimeClient}: runs the plug-in command of an exec_step in its
 * work folder, answers with exec_ack and, when the command ends, exec_response carrying the
 * output properties; uploads the step's logs on log_request, stops the step on cancel and drops
 * the step when the server's final exec_ack arrives.
 */
public class PluginRuntimeServer extends WebUrlUpdatingApp implements PluginRuntimeConstants {

    private static final Logger log = Logger.getLogger(PluginRuntimeServer.class);

    /** The environment variable of a step holding the server's web URL. */
    private static final String ENV_WEB_URL = "WEB_URL";

    /**
     * @return the pool that runs steps, one thread a running step
     */
    public static ExecutorService createStepExecutionPool(ThreadFactory threadFactory) {
        // A cached pool starts a thread when none is idle and reuses idle ones, with no upper
        // bound on how many run at once.
        return Executors.newCachedThreadPool(threadFactory);
    }

    /**
     * @return random text of the given length, to pad a message to a chosen size
     */
    public static String generateExtraData(int size) {
        return RandomStringUtils.randomAlphanumeric(size);
    }

    private final AutomationPluginRuntime runtime;
    private final RunnableAgentCommandFactoryImpl commandFactory;
    private final LogHandlerStrategy logHandler;
    private final ExecutorService executor;

    /** The execution of each running step, by its dialogue id. */
    private final Map<UUID, StepExecutionInfo> running = new ConcurrentHashMap<UUID, StepExecutionInfo>();

    /** The running steps the server cancelled. */
    private final Set<UUID> cancelled = ConcurrentHashMap.newKeySet();

    public PluginRuntimeServer(AutomationPluginRuntime runtime, LogHandlerStrategy logHandler) {
        this.runtime = runtime;
        this.commandFactory = new RunnableAgentCommandFactoryImpl(runtime);
        this.logHandler = logHandler;
        this.executor = createStepExecutionPool(Executors.defaultThreadFactory());
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void destroy() {
        // Interrupts the pool's threads and stops it taking work; after this, the execute call in
        // handleExecStep throws RejectedExecutionException.
        executor.shutdownNow();
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // Only these two types start a new dialogue; cancel, exec_ack and error are looked up by
        // the dialogue an exec_step opened.
        return MSG_TYPE_EXEC_STEP.equals(msgType) || MSG_TYPE_LOG_REQUEST.equals(msgType);
    }

    @Override
    public void handleMessage(SaIncomingMsg msg) throws Exception {
        String type = msg.getType();
        SaDialogue dialogue = msg.getDialogue();
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeServer.handleMessage() msg.type: " + type + ", msg.fromUrl: "
                    + msg.getFromUrl() + ", dialogue: " + dialogue.getDialogueId());
        }
        if (MSG_TYPE_EXEC_STEP.equals(type)) {
            handleExecStep(msg);
        }
        else if (MSG_TYPE_LOG_REQUEST.equals(type)) {
            handleLogRequest(msg);
        }
        else if (MSG_TYPE_CANCEL.equals(type)) {
            // A step's id is its dialogue's id, so a cancel on that dialogue finds the step. A
            // cancel for a step that is not running, whether finished or unknown, gets no answer.
            StepExecutionInfo info = running.get(dialogue.getDialogueId());
            if (info != null) {
                log.info("Cancelling plugin step " + dialogue.getDialogueId());
                // Marked before aborting, so that when command.run returns in the step thread,
                // cancelled.remove finds the id and the response reports the cancelled status.
                cancelled.add(dialogue.getDialogueId());
                synchronized (info) {
                    info.abort();
                }
                runtime.abortCommand(info);
            }
        }
        else if (MSG_TYPE_EXEC_ACK.equals(type) || "error".equals(type)) {
            // the server has what it needs of this step (or no longer knows it)
            if ("error".equals(type)) {
                log.warn("Server answered step " + dialogue.getDialogueId() + " with " + msg.getStatusCode());
            }
            // While the step still runs, its thread needs the dialogue to send exec_response. The
            // folder and dialogue are therefore deleted only once running no longer holds the id,
            // so an exec_ack arriving mid-step deletes nothing.
            if (!running.containsKey(dialogue.getDialogueId())) {
                FileUtils.deleteQuietly(getStepDir(dialogue.getDialogueId()));
                quietlyDeleteDialogue(dialogue);
            }
        }
        else {
            sendMessage(new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type));
        }
    }

    @SuppressWarnings("unchecked")
    private void handleExecStep(SaIncomingMsg msg) throws Exception {
        final SaDialogue dialogue = msg.getDialogue();
        final UUID id = dialogue.getDialogueId();
        // The ack goes out before the duplicate check, so a resent exec_step is acknowledged again
        // even though its step is not run twice.
        sendMessage(new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, MSG_TYPE_EXEC_ACK, msg));
        // A step that has ended keeps its folder until the server's final exec_ack or error, so
        // the folder's existence also counts as the step being taken.
        if (running.containsKey(id) || getStepDir(id).exists()) {
            // a resent request for a step already taken
            return;
        }
        dialogue.store();

        Map<String, String> envProps = (Map<String, String>) msg.getProperty(PROP_ENV_PROPS);
        // A WEB_URL entry is passed to updateServerUrl; without envProps or without that entry,
        // nothing is passed.
        if (envProps != null && envProps.get(ENV_WEB_URL) != null) {
            updateServerUrl(envProps.get(ENV_WEB_URL));
        }

        final AgentCommandMessage cmd = new AgentCommandMessage();
        cmd.setId(id);
        cmd.setPluginId((String) msg.getProperty(PROP_PLUGIN_ID));
        cmd.setPluginVer((String) msg.getProperty(PROP_PLUGIN_VER));
        cmd.setStepName((String) msg.getProperty(PROP_COMMAND_NAME));
        cmd.setWorkDirName((String) msg.getProperty(PROP_WORK_DIR_NAME));
        cmd.setProps((Map<String, String>) msg.getProperty(PROP_PROPS));
        cmd.setEnvProps(envProps);
        cmd.setSecureValues((Set<String>) msg.getProperty(PROP_SECURE_VALUES));
        cmd.setPropNamesToKeepEnvVarsIn((Set<String>) msg.getProperty(PROP_NAMES_TO_KEEP_ENV_VARS_IN));
        cmd.setImpersonationToken((ImpersonationToken) msg.getProperty(PROP_IMPERSONATION_TOKEN));
        cmd.setPostProcBody((String) msg.getProperty(POST_PROCESS_BODY));
        cmd.setDisablePropertyFileEncryption(Boolean.TRUE.equals(msg.getProperty(DISABLE_PROPERTY_FILE_ENCRYPTION)));
        final String outputUrl = (String) msg.getProperty(PROP_OUTPUT_URL);
        final String authHeader = (String) msg.getProperty(PROP_AUTH_HEADER);
        final String authToken = (String) msg.getProperty(PROP_AUTH_TOKEN);

        final StepExecutionInfo info = new StepExecutionInfo(id);
        // Registered before execute, so a cancel, exec_ack or resent exec_step that arrives once
        // the step is handed over already finds it.
        running.put(id, info);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Properties outProps = new Properties();
                try {
                    RunnableAgentCommand command = commandFactory.create(cmd, info, getStepDir(id));
                    command.run();
                    outProps.putAll(command.getOutputProps());
                    // remove both tests the mark and clears it, so a finished step leaves nothing
                    // in cancelled.
                    if (cancelled.remove(id)) {
                        outProps.setProperty(PROP_STATUS, STATUS_CANCELLED_VALUE);
                    }
                    // The status is set before posting, so the posted properties already say
                    // cancelled. OUTPUT_PROPS_UPLOADED is added only after a successful post, so
                    // it reaches the server only through exec_response.
                    if (outputUrl != null
                            && logHandler.postOutputPropsToServer(outputUrl, authHeader, authToken, outProps)) {
                        outProps.setProperty(OUTPUT_PROPS_UPLOADED, "true");
                    }
                }
                catch (Throwable t) {
                    log.error("Plugin step " + id + " failed", t);
                    // Any Throwable, an Error included, lands here, and whatever was copied before
                    // it stays. For example, a post that throws after run leaves the command's
                    // output plus the failure status.
                    outProps.setProperty(PROP_STATUS, STATUS_FAILURE_VALUE);
                }
                finally {
                    // Removed before the response is sent, so an exec_ack answering that response
                    // finds the step gone and deletes its folder and dialogue.
                    running.remove(id);
                }
                try {
                    // The message status is SUCCESS whatever the step did; the step's outcome
                    // travels in the properties.
                    SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, MSG_TYPE_EXEC_RESPONSE);
                    response.setProperty(PROP_PROPS, outProps);
                    sendMessage(response);
                }
                catch (Exception e) {
                    log.error("Unable to send the outcome of plugin step " + id, e);
                }
            }
        });
    }

    private void handleLogRequest(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();
        UUID stepId = (UUID) msg.getProperty(PROP_LOG_DIALOGUE_ID);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(LogHandlerHttp.LOGS_URL_PROP, msg.getProperty(PROP_LOGS_URL));
        values.put(LogHandlerHttp.AUTH_TOKEN_HEADER_NAME_PROP, msg.getProperty(PROP_AUTH_HEADER));
        values.put(LogHandlerHttp.AUTH_TOKEN_PROP, msg.getProperty(PROP_AUTH_TOKEN));
        File stepDir = getStepDir(stepId);
        // With no step folder, nothing is posted and uploaded stays false; otherwise the handler
        // gets stdOut.txt and log.txt from the folder.
        boolean uploaded = stepDir.isDirectory() && logHandler.postLogsToServer(
                new File[] { new File(stepDir, "stdOut.txt"), new File(stepDir, "log.txt") }, values);
        if (!uploaded) {
            log.warn("Logs of plugin step " + stepId + " were not uploaded");
        }
        sendMessage(new SaOutgoingMsg(uploaded ? StatusCode.SUCCESS : StatusCode.INTERNAL_SERVER_ERROR,
                dialogue, MSG_TYPE_LOG_RESPONSE, msg));
        // A log_request on its own dialogue is deleted once answered. One sent on the step's own
        // dialogue leaves that dialogue for the step's cleanup.
        if (!dialogue.getDialogueId().equals(stepId)) {
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * @return the folder holding the logs of a step, under the agent's temporary folder
     */
    private File getStepDir(UUID stepId) {
        // The same id always maps to the same path, which the duplicate check, the command, the
        // log upload and the cleanup all use.
        return new File(System.getProperty("java.io.tmpdir"), "plugin-step-" + stepId);
    }
}
