/*
 * Holds the parameters of one plugin command execution, copied from a builder, and turns them into
 * an exec_step message. The target URI, listener, log upload, predefined dialogue ID and resend
 * flag are only exposed through getters. The plugin coordinates, properties, secure values,
 * impersonation token, post-processing body and output-property settings go into the message. Two
 * JVM system properties also shape it: one read for each message sets the encryption-disabled
 * flag, and one read at class load adds extra data.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Encapsulates parameters for plugin command execution
 * which later could be passed in to plugin command execution
 * message {@link #createExecReqMessage(SaDialogue)}.
 */
public class PluginRuntimeClientRequest {

    /**
     * Read once when the class loads; Integer.getInteger returns the default 0 when the property
     * is absent or not a valid integer, which leaves extra data off.
     */
    private static final int EXTRA_DATA =
        Integer.getInteger("com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.extraData", 0);

    /**
     * Boolean.getBoolean treats this property as true only when its value equals "true" ignoring
     * case; any other value, or none, sends false.
     */
    public static final String PROPERTY_FILE_ENCRYPTION_DISABLED =
        "com.torrotix.air.devilfish.apps.plugin.propertyFileEncryptionDisabled";

    //
    // Parameters
    //
    private URI uri;

    private PluginExecutionListener listener;

    private String pluginId;
    private String pluginVer;
    private String stepName;
    private String workDirName;
    private Map<String, String> props;
    private Map<String, String> envProps;
    private Set<String> secureValues;

    private PluginCommandLogUpload logUpload;
    private ImpersonationToken impersonationToken;
    private String postProcBody;
    private UUID predefinedDialogueId;
    private Set<String> propNamesToKeepEnvVarsIn;
    private boolean resendUntilAckReceivedOrTimeout = false;

    private String outputPropsUrl;
    private String outputPropsHeader;
    private String outputPropsAuthToken;

    //
    // Constructors
    //
    PluginRuntimeClientRequest(PluginRuntimeClientRequestBuilder builder) {
        // Values are taken from the builder as they are; the maps and sets are the same references
        // the caller gave the builder, so later changes by the caller show up here.
        uri = builder.getUri();
        listener = builder.getListener();
        pluginId = builder.getPluginId();
        pluginVer = builder.getPluginVer();
        stepName = builder.getStepName();
        workDirName = builder.getWorkDirName();
        props = builder.getProps();
        envProps = builder.getEnvProps();
        secureValues = builder.getSecureValues();
        logUpload = builder.getLogUpload();
        impersonationToken = builder.getImpersonationToken();
        postProcBody = builder.getPostProcBody();
        predefinedDialogueId = builder.getPredefinedDialogueId();
        propNamesToKeepEnvVarsIn = builder.getPropNamesToKeepEnvVarsIn();
        resendUntilAckReceivedOrTimeout = builder.isResendUntilAckReceivedOrTimeout();
        outputPropsUrl = builder.getOutputPropsUrl();
        // The builder's auth header is held here as outputPropsHeader and sent under
        // PROP_AUTH_HEADER.
        outputPropsHeader = builder.getOutputPropsAuthHeader();
        outputPropsAuthToken = builder.getOutputPropsAuthToken();
    }

    //
    // Properties
    //
    public URI getUri() {
        return uri;
    }

    public PluginExecutionListener getListener() {
        return listener;
    }

    public PluginCommandLogUpload getLogUpload() {
        return logUpload;
    }

    public UUID getPredefinedDialogueId() {
        return predefinedDialogueId;
    }
    
    public boolean isResendUntilAckReceivedOrTimeout() {
        return resendUntilAckReceivedOrTimeout;
    }

    //
    // Methods
    //
    SaOutgoingMsg createExecReqMessage(SaDialogue dialogue) {
        // Builds a new message on the given dialogue with INITIAL status for each call.
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL,
                dialogue, PluginRuntimeConstants.MSG_TYPE_EXEC_STEP);

        message.setProperty(PluginRuntimeConstants.PROP_PLUGIN_ID, this.pluginId);
        message.setProperty(PluginRuntimeConstants.PROP_PLUGIN_VER, this.pluginVer);
        message.setProperty(PluginRuntimeConstants.PROP_COMMAND_NAME, this.stepName);
        message.setProperty(PluginRuntimeConstants.PROP_WORK_DIR_NAME, this.workDirName);
        // Collections are placed in the message by reference, not copied.
        message.setProperty(PluginRuntimeConstants.PROP_PROPS, this.props);
        message.setProperty(PluginRuntimeConstants.PROP_ENV_PROPS, this.envProps);
        message.setProperty(PluginRuntimeConstants.PROP_SECURE_VALUES, this.secureValues);
        message.setProperty(PluginRuntimeConstants.PROP_NAMES_TO_KEEP_ENV_VARS_IN, this.propNamesToKeepEnvVarsIn);
        message.setProperty(PluginRuntimeConstants.PROP_IMPERSONATION_TOKEN, this.impersonationToken);
        message.setProperty(PluginRuntimeConstants.POST_PROCESS_BODY, this.postProcBody);

        message.setProperty(PluginRuntimeConstants.PROP_OUTPUT_URL, this.outputPropsUrl);
        message.setProperty(PluginRuntimeConstants.PROP_AUTH_HEADER, this.outputPropsHeader);
        message.setProperty(PluginRuntimeConstants.PROP_AUTH_TOKEN, this.outputPropsAuthToken);

        // Read on every call, so changing the system property at runtime affects messages built
        // afterwards.
        boolean propertyFileEncryptionDisabled = 
            Boolean.getBoolean(PROPERTY_FILE_ENCRYPTION_DISABLED);
        message.setProperty(PluginRuntimeConstants.DISABLE_PROPERTY_FILE_ENCRYPTION,
            propertyFileEncryptionDisabled);
        
        // For example,
        // -Dcom.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.extraData=1024 passes 1024
        // to generateExtraData for each message.
        if (EXTRA_DATA > 0) {
            // Zero, the default, or a negative value leaves this property out entirely.
            message.setProperty(PluginRuntimeConstants.PROP_EXTRA_DATA, PluginRuntimeServer.generateExtraData(EXTRA_DATA));
        }

        return message;
    }
}
