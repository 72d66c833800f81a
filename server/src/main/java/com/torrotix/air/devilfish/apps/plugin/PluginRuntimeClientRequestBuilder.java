/*
 * Collects the parameters for a plugin command execution and produces a single
 * PluginRuntimeClientRequest. The URI, listener and log upload come only through the constructor.
 * Every other value has a chained setter guarded by assertNotBuilt and a package-private getter
 * that the request's constructor reads. build validates the four required values, creates the
 * request from the builder's current state and then locks the builder, so after one successful
 * build every setter and any further build throw IllegalStateException.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

//
// Builder class for PluginRuntimeClientRequest
//
public class PluginRuntimeClientRequestBuilder {

    //
    // Fields
    //
    private boolean built = false;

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
    private String outputPropsAuthHeader;
    private String outputPropsAuthToken;

    //
    // Constructors
    //
    public PluginRuntimeClientRequestBuilder(URI uri, PluginExecutionListener listener,
                                             PluginCommandLogUpload logUpload) {
        // None of these three values is checked for null, here or in build.
        this.uri = uri;
        this.listener = listener;
        this.logUpload = logUpload;
    }

    //
    // Properties
    //
    String getPluginId() {
        return pluginId;
    }
    /**
     * Each setter overwrites any earlier value and returns this for chaining; calling one after a
     * successful build throws IllegalStateException.
     */
    public PluginRuntimeClientRequestBuilder setPluginId(String pluginId) {
        assertNotBuilt();

        this.pluginId = pluginId;
        return this;
    }

    String getPluginVer() {
        return pluginVer;
    }
    public PluginRuntimeClientRequestBuilder setPluginVer(String pluginVer) {
        assertNotBuilt();

        this.pluginVer = pluginVer;
        return this;
    }

    String getStepName() {
        return stepName;
    }
    public PluginRuntimeClientRequestBuilder setStepName(String stepName) {
        assertNotBuilt();

        this.stepName = stepName;
        return this;
    }

    String getWorkDirName() {
        return workDirName;
    }
    public PluginRuntimeClientRequestBuilder setWorkDirName(String workDirName) {
        assertNotBuilt();

        this.workDirName = workDirName;
        return this;
    }

    Map<String, String> getProps() {
        return props;
    }
    /**
     * The map is kept by reference, and the request receives this same instance.
     */
    public PluginRuntimeClientRequestBuilder setProps(Map<String, String> props) {
        assertNotBuilt();

        this.props = props;
        return this;
    }

    Map<String, String> getEnvProps() {
        return envProps;
    }
    public PluginRuntimeClientRequestBuilder setEnvProps(Map<String, String> envProps) {
        assertNotBuilt();

        this.envProps = envProps;
        return this;
    }

    Set<String> getSecureValues() {
        return secureValues;
    }
    public PluginRuntimeClientRequestBuilder setSecureValues(Set<String> secureValues) {
        assertNotBuilt();

        this.secureValues = secureValues;
        return this;
    }

    ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }
    public PluginRuntimeClientRequestBuilder setImpersonationToken(ImpersonationToken impersonationToken) {
        assertNotBuilt();

        this.impersonationToken = impersonationToken;
        return this;
    }

    String getPostProcBody() {
        return postProcBody;
    }
    public PluginRuntimeClientRequestBuilder setPostProcBody(String postProcBody) {
        assertNotBuilt();

        this.postProcBody = postProcBody;
        return this;
    }

    UUID getPredefinedDialogueId() {
        return predefinedDialogueId;
    }
    public PluginRuntimeClientRequestBuilder setPredefinedDialogueId(UUID predefinedDialogueId) {
        assertNotBuilt();

        this.predefinedDialogueId = predefinedDialogueId;
        return this;
    }

    Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }
    public PluginRuntimeClientRequestBuilder setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        assertNotBuilt();

        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
        return this;
    }

    boolean isResendUntilAckReceivedOrTimeout() {
        return resendUntilAckReceivedOrTimeout;
    }
    /**
     * Stays false when never set.
     */
    public PluginRuntimeClientRequestBuilder setResendUntilAckReceivedOrTimeout(boolean resendUntilAckReceivedOrTimeout) {
        assertNotBuilt();

        this.resendUntilAckReceivedOrTimeout = resendUntilAckReceivedOrTimeout;
        return this;
    }

    String getOutputPropsUrl() {
        return outputPropsUrl;
    }
    public PluginRuntimeClientRequestBuilder setOutputPropsUrl(String outputPropsUrl) {
        assertNotBuilt();

        this.outputPropsUrl = outputPropsUrl;
        return this;
    }

    String getOutputPropsAuthHeader() {
        return outputPropsAuthHeader;
    }
    /**
     * Held under this name here, but as outputPropsHeader in the request.
     */
    public PluginRuntimeClientRequestBuilder setOutputPropsAuthHeader(String outputPropsAuthHeader) {
        assertNotBuilt();

        this.outputPropsAuthHeader = outputPropsAuthHeader;
        return this;
    }

    String getOutputPropsAuthToken() {
        return outputPropsAuthToken;
    }
    public PluginRuntimeClientRequestBuilder setOutputPropsAuthToken(String outputPropsAuthToken) {
        assertNotBuilt();

        this.outputPropsAuthToken = outputPropsAuthToken;
        return this;
    }

    /**
     * These three constructor values have no setters; their getters exist for the request
     * constructor.
     */
    URI getUri() {
        return uri;
    }

    PluginExecutionListener getListener() {
        return listener;
    }

    PluginCommandLogUpload getLogUpload() {
        return logUpload;
    }

    //
    // Methods
    //
    public PluginRuntimeClientRequest build() {
        // Checks run in the order plugin id, version, step name, working directory, so the
        // exception names the first one missing. For example, with id and version set but no step
        // name, the message is "Plugin step is required...". Empty strings pass, since only null
        // is rejected.
        if (!built) {
            if (this.pluginId == null) {
                throw new NullPointerException("Plugin id is required to execute plugin command.");
            }

            if (this.pluginVer == null) {
                throw new NullPointerException("Plugin version is required to execute plugin command.");
            }

            if (this.stepName == null) {
                throw new NullPointerException("Plugin step is required to execute plugin command.");
            }

            if (this.workDirName == null) {
                throw new NullPointerException("Working directory is required to execute plugin command.");
            }

            // built is set only after the request is constructed, so a failed validation leaves
            // the builder open: set the missing value and call build again.
            PluginRuntimeClientRequest request = new PluginRuntimeClientRequest(this);
            built = true;
            return request;
        }
        else {
            // A second call never yields another request, even when the values are unchanged.
            throw new IllegalStateException("Builder has already been built");
        }
    }

    //
    // Private
    //
    private void assertNotBuilt() {
        // Only setters call this; getters are not guarded, so values stay readable after build.
        if (built) {
            throw new IllegalStateException("Builder has already been built and can't be modified.");
        }
    }
}
