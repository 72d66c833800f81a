package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginRuntimeClient extends BaseSaApp implements PluginRuntimeConstants {

    private static final Logger log = Logger.getLogger(PluginRuntimeClient.class);
    private final ExecReqResender resender;

    public PluginRuntimeClient() {
        this(new DefaultExecReqResender());
    }

    public PluginRuntimeClient(ExecReqResender resender) {
        // This runs on every construction, before resender is assigned.
        SingletonPluginRuntimeClientReference.setClient(this);
        this.resender = resender;
    }

    @Override
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    /**
     * Creates a dialogue and schedules the action to be executed.
     * 
     * @param uri
     *            The URI for the destination to execute this step
     * @param listener
     *            A listener for plugin execution events
     * @param pluginId
     *            The id of the plugin for this step
     * @param pluginVer
     *            The version of the plugin for this step
     * @param stepName
     *            The name of the step
     * @param workDirName
     *            The name of the working directory in which to run this step
     * @param props
     *            the step properties
     * @param envProps
     *            the environment properties to use for the step.
     * @param secureValues
     *            The property secure values (there is no way of knowing which properties have secure values)
     * @param logUpload The information on uploading the logs.
     * @return The dialogue of this execution.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri,
            PluginExecutionListener listener,
            String pluginId,
            String pluginVer,
            String stepName,
            String workDirName,
            Map<String, String> props,
            Map<String, String> envProps,
            Set<String> secureValues,
            PluginCommandLogUpload logUpload)
            throws Exception {
        // All deprecated overloads copy their arguments into a request builder and delegate to
        // executePluginStep(request). Arguments an overload lacks keep the builder's defaults.
        final PluginRuntimeClientRequest request = new PluginRuntimeClientRequestBuilder(uri, listener,
                logUpload)
                .setPluginId(pluginId)
                .setPluginVer(pluginVer)
                .setStepName(stepName)
                .setWorkDirName(workDirName)
                .setProps(props)
                .setEnvProps(envProps)
                .setSecureValues(secureValues)
                .build();

        return executePluginStep(request);
    }

    /**
     * Creates a dialogue and schedules the action to be executed.
     * 
     * @param uri
     *            The URI for the destination to execute this step
     * @param listener
     *            A listener for plugin execution events
     * @param pluginId
     *            The id of the plugin for this step
     * @param pluginVer
     *            The version of the plugin for this step
     * @param stepName
     *            The name of the step
     * @param workDirName
     *            The name of the working directory in which to run this step
     * @param props
     *            the step properties
     * @param envProps
     *            the environment properties to use for the step.
     * @param secureValues
     *            The property secure values (there is no way of knowing which properties have secure values)
     * @param logUpload The information on uploading the logs.
     * @param impersonationToken the token to impersonate with (null if didn't use one).
     * @return The dialogue of this execution.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri,
            PluginExecutionListener listener,
            String pluginId,
            String pluginVer,
            String stepName,
            String workDirName,
            Map<String, String> props,
            Map<String, String> envProps,
            Set<String> secureValues,
            PluginCommandLogUpload logUpload,
            ImpersonationToken impersonationToken)
            throws Exception {

        final PluginRuntimeClientRequest request = new PluginRuntimeClientRequestBuilder(uri, listener,
                logUpload)
                .setPluginId(pluginId)
                .setPluginVer(pluginVer)
                .setStepName(stepName)
                .setWorkDirName(workDirName)
                .setProps(props)
                .setEnvProps(envProps)
                .setSecureValues(secureValues)
                .setImpersonationToken(impersonationToken)
                .build();

        return executePluginStep(request);
    }

    /**
     * Creates a dialogue and schedules the action to be executed, with a previously defined dialogue
     * id.
     * @param uri
     *            The URI for the destination to execute this step
     * @param listener
     *            A listener for plugin execution events
     * @param pluginId
     *            The id of the plugin for this step
     * @param pluginVer
     *            The version of the plugin for this step
     * @param stepName
     *            The name of the step
     * @param workDirName
     *            The name of the working directory in which to run this step
     * @param props
     *            the step properties
     * @param envProps
     *            the environment properties to use for the step.
     * @param secureValues
     *            The property secure values (there is no way of knowing which properties have secure values)
     * @param logUpload The information on uploading the logs.
     * @param impersonationToken the token to impersonate with
     * @param postProcBody the post processing body to execute, can be null.
     * @param predefinedDialogueId -- Set this to configure the dialogue for the initial request yourself.
     *        If this value is null then a new dialogue is automatically created.
     * @return The dialogue of this execution.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri,
                                        PluginExecutionListener listener,
                                        String pluginId,
                                        String pluginVer,
                                        String stepName,
                                        String workDirName,
                                        Map<String, String> props,
                                        Map<String, String> envProps,
                                        Set<String> secureValues,
                                        PluginCommandLogUpload logUpload,
                                        ImpersonationToken impersonationToken,
                                        String postProcBody,
                                        UUID predefinedDialogueId)
            throws Exception {
        PluginRuntimeClientRequest request = new PluginRuntimeClientRequestBuilder(uri, listener,
                logUpload)
            .setPluginId(pluginId)
            .setPluginVer(pluginVer)
            .setStepName(stepName)
            .setWorkDirName(workDirName)
            .setProps(props)
            .setEnvProps(envProps)
            .setSecureValues(secureValues)
            .setImpersonationToken(impersonationToken)
            .setPostProcBody(postProcBody)
            .setPredefinedDialogueId(predefinedDialogueId).build();
        return executePluginStep(request);
    }

    /**
     * Creates a dialogue and schedules the action to be executed, with a previously defined dialogue
     * id.
     * @param uri
     *            The URI for the destination to execute this step
     * @param listener
     *            A listener for plugin execution events
     * @param pluginId
     *            The id of the plugin for this step
     * @param pluginVer
     *            The version of the plugin for this step
     * @param stepName
     *            The name of the step
     * @param workDirName
     *            The name of the working directory in which to run this step
     * @param props
     *            the step properties
     * @param envProps
     *            the environment properties to use for the step.
     * @param secureValues
     *            The property secure values (there is no way of knowing which properties have secure values)
     * @param propNamesToKeepEnvVarsIn
     *            The names of the properties in which to keep environment variables.
     * @param logUpload The information on uploading the logs.
     * @param impersonationToken
     *            the token to impersonate with
     * @param postProcBody
     *            the post processing body to execute, can be null.
     * @param predefinedDialogueId
     *            -- Set this to configure the dialogue for the initial request yourself.
     *            If this value is null then a new dialogue is automatically created.
     * @return The dialogue of this execution.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri,
                                        PluginExecutionListener listener,
                                        String pluginId,
                                        String pluginVer,
                                        String stepName,
                                        String workDirName,
                                        Map<String, String> props,
                                        Map<String, String> envProps,
                                        Set<String> secureValues,
                                        Set<String> propNamesToKeepEnvVarsIn,
                                        PluginCommandLogUpload logUpload,
                                        ImpersonationToken impersonationToken,
                                        String postProcBody,
                                        UUID predefinedDialogueId)
            throws Exception {
 
        PluginRuntimeClientRequest request = new PluginRuntimeClientRequestBuilder(uri, listener,
                logUpload)
                .setPluginId(pluginId)
                .setPluginVer(pluginVer)
                .setStepName(stepName)
                .setWorkDirName(workDirName)
                .setProps(props)
                .setEnvProps(envProps)
                .setSecureValues(secureValues)
                .setPropNamesToKeepEnvVarsIn(propNamesToKeepEnvVarsIn)
                .setImpersonationToken(impersonationToken)
                .setPostProcBody(postProcBody)
                .setPredefinedDialogueId(predefinedDialogueId)
                .build();
        return executePluginStep(request);
    }

    /**
     * Creates a dialogue and schedules the action to be executed, with a previously defined dialogue
     * id.
     * @param uri
     *            The URI for the destination to execute this step
     * @param listener
     *            A listener for plugin execution events
     * @param pluginId
     *            The id of the plugin for this step
     * @param pluginVer
     *            The version of the plugin for this step
     * @param stepName
     *            The name of the step
     * @param workDirName
     *            The name of the working directory in which to run this step
     * @param props
     *            the step properties
     * @param envProps
     *            the environment properties to use for the step.
     * @param secureValues
     *            The property secure values (there is no way of knowing which properties have secure values)
     * @param propNamesToKeepEnvVarsIn
     *            The names of the properties in which to keep environment variables.
     * @param logUpload The information on uploading the logs.
     * @param impersonationToken
     *            the token to impersonate with
     * @param postProcBody
     *            the post processing body to execute, can be null.
     * @param predefinedDialogueId
     *            -- Set this to configure the dialogue for the initial request yourself.
     *            If this value is null then a new dialogue is automatically created.
     * @param resendUntilAckReceivedOrTimeout
     *            should the message be resent until we get an ACK or a timeout occurs.
     * @return The dialogue of this execution.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri,
                                        PluginExecutionListener listener,
                                        String pluginId,
                                        String pluginVer,
                                        String stepName,
                                        String workDirName,
                                        Map<String, String> props,
                                        Map<String, String> envProps,
                                        Set<String> secureValues,
                                        Set<String> propNamesToKeepEnvVarsIn,
                                        PluginCommandLogUpload logUpload,
                                        ImpersonationToken impersonationToken,
                                        String postProcBody,
                                        UUID predefinedDialogueId,
                                        boolean resendUntilAckReceivedOrTimeout)
            throws Exception {
        PluginRuntimeClientRequest request = new PluginRuntimeClientRequestBuilder(uri, listener,
                logUpload)
                .setPluginId(pluginId)
                .setPluginVer(pluginVer)
                .setStepName(stepName)
                .setWorkDirName(workDirName)
                .setProps(props)
                .setEnvProps(envProps)
                .setSecureValues(secureValues)
                .setPropNamesToKeepEnvVarsIn(propNamesToKeepEnvVarsIn)
                .setImpersonationToken(impersonationToken)
                .setPostProcBody(postProcBody)
                .setPredefinedDialogueId(predefinedDialogueId)
                .setResendUntilAckReceivedOrTimeout(resendUntilAckReceivedOrTimeout)
                .build();
        return executePluginStep(request);
    }

    /**
     * Will create a dialog from the request and execute it.
     * 
     * @param request
     *            The request object with all the necessary data.
     * @return The dialog for this request.
     * @throws Exception
     *             if the request message can not be created or sent
     */
    public SaDialogue executePluginStep(final PluginRuntimeClientRequest request) throws Exception {
        final PluginRuntimeClientPluginExecutionListener internalListener;
        // The wrapper becomes the dialogue's listener. handleMessage depends on this type to find
        // the log upload settings after an exec_response.
        internalListener = new PluginRuntimeClientPluginExecutionListener(
                new SingletonPluginRuntimeClientReference(),
                request.getLogUpload(),
                request.getListener());

        SaDialogue dialogue;
        // A null predefined id creates a new dialogue. Otherwise the caller's id is used.
        if (request.getPredefinedDialogueId() == null) {
            dialogue = createDialogue(request.getUri(), internalListener);
        }
        else {
            dialogue = createDialogue(request.getUri(), internalListener,
                    request.getPredefinedDialogueId());
        }

        SaOutgoingMsg message = null;
        try {
            message = request.createExecReqMessage(dialogue);
            // On any failure, the catch block cancels scheduled resends and deletes the dialogue
            // before rethrowing. This stops timed resends for a dialogue that is gone.
            sendExecReqMessage(message, request.isResendUntilAckReceivedOrTimeout());
            return dialogue;
        }
        catch (Exception e) {
            cancelExecReqResends(dialogue);
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
    
    private void sendExecReqMessage(SaOutgoingMsg message, boolean resendUntilAckReceived) throws Exception {
        // Resends are scheduled before the first send. A fast reply then finds futures to cancel.
        // The first resend waits startDelay, so there is no immediate duplicate.
        if (resendUntilAckReceived) {
            scheduleMessageResend(message);
        }
        
        sendMessage(message);
    }

    private void cancelExecReqResends(SaDialogue dia) {
        resender.cancelExecReqResends(dia.getDialogueId());
    }

    private void scheduleMessageResend(SaOutgoingMsg message) {
        resender.scheduleExecReqResendAndTimeout(message);
    }

    /**
     * Cancels a dialogue to stop a step.
     * 
     * @param dialogue
     *            The dialogue to cancel.
     * @throws Exception
     *             throws this if there is a failure to build or deliver the message
     */
    public void cancelPluginStep(SaDialogue dialogue) throws Exception {
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, "cancel");

        // Resends are stopped before the cancel goes out, so the exec request is not sent again
        // after cancellation.
        cancelExecReqResends(dialogue);
        if (log.isTraceEnabled()) {
            log.trace("Sending cancel message for " + dialogue.getDialogueId());
        }

        sendMessage(message);
        // The dialogue is removed only after the cancel was sent. If sendMessage throws, it stays
        // in the store.
        getDialogueStore().removeDialogue(dialogue.getDialogueId());
    }

    /**
     * Cancel a step using a unique dialogue ID.
     * 
     * @param dialogueId
     *            The UUID of the dialogue for the step to cancel.
     * @throws Exception
     *             Thrown if can not send the cancel message.
     */
    public void cancelPluginStep(UUID dialogueId) throws Exception {
        SaDialogue dialogue = getDialogueStore().getDialogue(dialogueId);
        // An unknown id only logs a warning and throws nothing.
        if (dialogue != null) {
            this.cancelPluginStep(dialogue);
        }
        else {
            log.warn("Unable to cancel step: no such dialogue: " + dialogueId);
        }
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // The plugin client never initiates a dialogue from an incoming message
        return false;
    }

    @Override
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();

        String type = msg.getType();
        SaDialogueEventListener listener = dialogue.getListener();

        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeClient.handleMessage() msg.type: " + type + ", msg.fromUrl: "
                    + msg.getFromUrl() + ", msg.status: " + msg.getStatusCode());
        }
        try {
            // Any reply on the dialogue, not just exec_ack, stops the exec request resends.
            this.cancelExecReqResends(dialogue);

            // An exec_ack with no listener is ignored, and the dialogue is kept.
            if ("exec_ack".equals(type)) {
                if (listener != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Received exec ack for dialogue " + dialogue.getDialogueId());
                    }
                    listener.handleResponse(msg);
                }
            }
            else if ("exec_response".equals(type)) {
                if (listener != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Invoking listener for execution completion");
                    }
                    listener.handleResponse(msg);

                    // The upload call stores the dialogue itself and returns true. The store below
                    // runs only when the upload was not attempted or threw. The log_request reuses
                    // this dialogue, so its log_response comes back here.
                    boolean stored = false;
                    if (listener instanceof PluginRuntimeClientPluginExecutionListener) {
                        PluginRuntimeClientPluginExecutionListener pluginListener;
                        pluginListener = (PluginRuntimeClientPluginExecutionListener) listener;
                        try {
                            stored = uploadLogsForExecutingPluginStep(dialogue,
                                    dialogue.getDialogueId(), pluginListener.getLogUpload());
                        }
                        catch (Exception e) {
                            log.error("Error attempting to upload plugin command logs.", e);
                        }
                    }
                    if (!stored) {
                        dialogue.store();
                    }
                }
                else {
                    // With no listener, the remote side still gets a final ack with FIN set. The
                    // finally block deletes the dialogue even if that send fails.
                    try {

                        SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue,
                                "exec_ack");
                        ack.setProperty("FIN", "true");

                        if (log.isTraceEnabled()) {
                            log.trace("Sending exec_ack");
                        }
                        sendMessage(ack);
                    }
                    finally {
                        if (log.isTraceEnabled()) {
                            log.trace("Execution completion response received, no listener, deleting dialogue.");
                        }
                        this.quietlyDeleteDialogue(dialogue);
                    }
                }
            }
            else if ("log_response".equals(type)) {
                // The ack is sent unless the listener returns false. If the listener throws, the
                // finally block still sends the ack and cleans up, and the exception is then
                // wrapped below.
                boolean sendExecAck = true;
                try {
                    if (listener != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Invoking listener for log response");
                        }
                        sendExecAck = listener.handleResponse(msg);
                    }

                }
                finally {
                    try {
                        if (sendExecAck) {
                            SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue,
                                    "exec_ack");
                            ack.setProperty("FIN", "true");

                            if (log.isTraceEnabled()) {
                                log.trace("Sending exec_ack");
                            }
                            sendMessage(ack);
                        }
                    } finally {
                        if (log.isTraceEnabled()) {
                            log.trace("Log upload response received for dialogue "
                                    + dialogue.getDialogueId());
                        }

                        // Other listener types leave logListener null, and the dialogue is then
                        // deleted.
                        PluginLogListener logListener = null;
                        if (listener != null && listener instanceof PluginLogListener) {
                            logListener = (PluginLogListener) listener;
                        }

                        // Keep dialogue only if a log listener has auto-delete turned off.
                        if (logListener == null || logListener.isAutoDeleteDialogue() == true) {
                            this.quietlyDeleteDialogue(dialogue);
                        }
                        else {
                            this.getDialogueStore().storeDialogue(dialogue);
                        }
                    }
                }
            }
            else if ("error".equals(type)) {
                if (listener != null) {
                    listener.handleResponse(msg);
                    dialogue.store();
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("No listener found for error, deleting dialogue");
                    }
                    this.quietlyDeleteDialogue(dialogue);
                }
            }
            else {
                log.error("Plugin Client Received unexpected message of type: " + type
                        + " status: " + msg.getStatusCode());
                if (listener != null) {
                    listener.handleResponse(msg);
                    dialogue.store();
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("No listener found for unrecognized message, deleting dialogue");
                    }
                    this.quietlyDeleteDialogue(dialogue);
                }
            }
        }
        catch (Exception e) {
            // Every failure while handling a message becomes an unchecked exception that names the
            // message type and status.
            throw new RuntimeException("Error handling message: " + type + " status: "
                    + msg.getStatusCode(), e);
        }
    }

    /*
     * These methods are for getting logs.
     */

    /**
     * Upload logs for a step.
     * 
     * @param uri
     *            The URI to perform the upload.
     * @param stepDialogueId
     *            the step dialogueId
     * @param logUpload
     *            The information on uploading the logs.
     * @param autoDeleteDialog
     *            Determines if dialog resource is removed after a valid response is received.
     * @return The log upload dialog id.
     * @throws Exception
     *             Thrown if the log request can not be sent.
     */
    public UUID uploadLogsForExecutingPluginStep(URI uri,
            UUID stepDialogueId,
            PluginCommandLogUpload logUpload,
            boolean autoDeleteDialog) throws Exception {

        // Create the dialog to send out the upload msg
        PluginRuntimeClientPluginLogListener listener;
        // The log request gets its own dialogue and listener, separate from the step's dialogue.
        // autoDeleteDialog decides whether that dialogue survives the log_response.
        listener = new PluginRuntimeClientPluginLogListener(autoDeleteDialog);
        SaDialogue dialogue = this.createDialogue(uri, listener);

        try {
            this.uploadLogsForExecutingPluginStep(dialogue, stepDialogueId, logUpload);
        }
        catch (Exception e) {
            // The new dialogue is deleted on failure so that it does not stay in the store, and
            // then the original exception is rethrown.
            this.quietlyDeleteDialogue(dialogue);
            throw e;
        }
        
        return dialogue.getDialogueId();
    }

    /**
     * Upload logs for a step, telling the given listener whether they were uploaded.
     * 
     * @param uri
     *            The URI to perform the upload.
     * @param stepDialogueId
     *            the step dialogueId
     * @param logUpload
     *            The information on uploading the logs.
     * @param logListener
     *            Told of the outcome; it also decides whether the log dialog is removed then.
     * @return The log upload dialog id.
     * @throws Exception
     *             Thrown if the log request can not be sent.
     */
    public UUID uploadLogsForExecutingPluginStep(URI uri,
            UUID stepDialogueId,
            PluginCommandLogUpload logUpload,
            PluginLogListener logListener) throws Exception {
        SaDialogue dialogue = this.createDialogue(uri,
                new PluginRuntimeClientPluginLogListener(logListener.isAutoDeleteDialogue(), logListener));
        try {
            this.uploadLogsForExecutingPluginStep(dialogue, stepDialogueId, logUpload);
        }
        catch (Exception e) {
            this.quietlyDeleteDialogue(dialogue);
            throw e;
        }
        return dialogue.getDialogueId();
    }

    boolean uploadLogsForExecutingPluginStep(SaDialogue dialogue, 
            UUID stepDialogueId, 
            PluginCommandLogUpload logUpload)
            throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeClient.uploadLogsForExecutingPluginStep()");
        }

        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue,
            "log_request");

        // stepDialogueId tells the remote side which step's logs to upload. The reply arrives on
        // the dialogue passed in.
        message.setProperty("log_dialogue_id", stepDialogueId);
        // When a URL source is set, the URL is resolved at this moment.
        message.setProperty("logs_url", logUpload.getUploadUrl());
        // Header and basic credentials are added independently, so both may be sent.
        if (logUpload.isUsingAuthenticationHeader()) {
            message.setProperty("auth_header", logUpload.getAuthenticationHeaderName());
            message.setProperty("auth_token", logUpload.getAuthenticationToken());
        }
        if (logUpload.isUsingBasicAuthentication()) {
            message.setProperty("basic_user", logUpload.getBasicAuthenticationUserName());
            message.setProperty("basic_pwd", 
                logUpload.getBasicAuthenticationPassword());
        }

        if (log.isTraceEnabled()) {
            log.trace("Sending MSG_TYPE_LOG_REQUEST on dialogue " + dialogue.getDialogueId() 
                    + " for step " + stepDialogueId);
        }
        
        // The dialogue is stored before sending so that an immediate reply can find it.
        dialogue.store();
        sendMessage(message);

        // This always returns true when nothing threw. handleMessage relies on that to skip a
        // second store.
        return true;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setMessageSender(SaMessageSender sender) {
        super.setMessageSender(sender);
        // The resender gets the same sender. Its runnables capture it at scheduling time, so this
        // must run before the first step is executed.
        this.resender.setMessageSender(sender);
    }

    @Override
    public void setDialogStore(SaDialogueStore store) {
        // The resender's timeout runnables capture the store when scheduled, so this must also run
        // before the first step.
        super.setDialogStore(store);
        this.resender.setDialogueStore(store);
    }

    @Override
    public void handleDialogueNotFound(SaRawMsg msg) {
        // Late or duplicate exec_acks, for example replies to resent requests after the dialogue
        // was deleted, are dropped quietly. Other types get the default handling.
        if (!"exec_ack".equals(msg.getType())){
            super.handleDialogueNotFound(msg);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring exec_ack with no dialogue");
            }
        }
    }
}
