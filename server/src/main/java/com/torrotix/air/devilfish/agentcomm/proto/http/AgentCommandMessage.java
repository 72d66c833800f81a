/*
 * Carries one agent command's data as a mutable bean: an identifier, a state with a version
 * number, an outcome, the target agent, plugin and step names, a work directory name, an
 * impersonation token and several property maps and sets. Each field has a plain getter and setter
 * with no checks, so any value, including null, is accepted as given. Fields left unset keep Java
 * defaults: null for objects, 0 for stateVersion and false for the two boolean flags.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AgentCommandMessage {
    
    private UUID id;
    
    private CommandState state;
    /**
     * Kept as a primitive, so a message whose version was never set reports 0 rather than null,
     * and callers cannot tell an unset version from an explicit 0.
     */
    private int stateVersion;
    
    private CommandOutcome outcome;
    
    private AgentId agentId;

    private String pluginId;
    private String pluginVer;
    private String stepName;
    private String workDirName;
    
    private String postProcBody;

    private boolean logStreamingMode;
    
    private ImpersonationToken impersonationToken;
    
    /**
     * The maps and sets below are held by reference: setters store the caller's instance and
     * getters hand back that same instance, so changes made on either side show up in this
     * message.
     */
    private Map<String, String> props;
    private Map<String, String> outputProps;
    private Map<String, String> envProps;
    private Set<String> secureValues;
    private Set<String> propNamesToKeepEnvVarsIn;
    
    private boolean disablePropertyFileEncryption;
    
    public UUID getId() {
        return id;
    }
    public void setId(UUID id) {
        this.id = id;
    }
    
    public CommandState getState() {
        return state;
    }
    public void setState(CommandState state) {
        this.state = state;
    }
    
    public int getStateVersion() {
        return stateVersion;
    }
    /**
     * No range check is made, so negative or decreasing versions are stored unchanged; any
     * ordering rule must be enforced by callers.
     */
    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }
    
    public CommandOutcome getOutcome() {
        return outcome;
    }
    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }
    
    public AgentId getAgentId() {
        return agentId;
    }
    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }
    
    public String getPluginId() {
        return pluginId;
    }
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }
    
    public String getPluginVer() {
        return pluginVer;
    }
    public void setPluginVer(String pluginVer) {
        this.pluginVer = pluginVer;
    }
    
    public String getStepName() {
        return stepName;
    }
    public void setStepName(String stepName) {
        this.stepName = stepName;
    }
    
    public String getWorkDirName() {
        return workDirName;
    }
    public void setWorkDirName(String workDirName) {
        this.workDirName = workDirName;
    }
    
    public String getPostProcBody() {
        return postProcBody;
    }
    public void setPostProcBody(String postProcBody) {
        this.postProcBody = postProcBody;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }
    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
    
    public ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }
    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
    }
    
    public Map<String, String> getProps() {
        return props;
    }
    /**
     * Stores the reference as given; a null map stays null and getProps then returns null, so
     * readers must check before iterating.
     */
    public void setProps(Map<String, String> props) {
        this.props = props;
    }
    public Map<String, String> getOutputProps() {
        return outputProps;
    }
    public void setOutputProps(Map<String, String> outputProps) {
        this.outputProps = outputProps;
    }
    public Map<String, String> getEnvProps() {
        return envProps;
    }
    public void setEnvProps(Map<String, String> envProps) {
        this.envProps = envProps;
    }
    /**
     * Returns the stored set itself, not a copy, so adding to it changes this message's contents.
     */
    public Set<String> getSecureValues() {
        return secureValues;
    }
    public void setSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
    }
    public Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }
    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }
    public boolean isDisablePropertyFileEncryption() {
        return disablePropertyFileEncryption;
    }
    public void setDisablePropertyFileEncryption(boolean disablePropertyFileEncryption) {
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }
    
}
