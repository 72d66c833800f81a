/*
 * Carries an agent's report of how a command ended, together with the state and version the agent
 * expects the command to be in. It also holds an optional map of output properties and an optional
 * set of strings under secureOutputProperties.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;
import java.util.Set;

/**
 * The outcome of a command, applied only if the command is still in the expected state version.
 */
public class SetCommandOutcomeMessage {
    private CommandState expectState;
    private int expectVersion;
    private CommandOutcome outcome;
    /**
     * Null and empty differ here: the serializer omits a null map and writes an empty one as {},
     * and each reads back the same way.
     */
    private Map<String, String> outputProperties;
    /**
     * A Set, so repeated strings collapse.
     */
    private Set<String> secureOutputProperties;

    public CommandState getExpectState() {
        return expectState;
    }

    public void setExpectState(CommandState expectState) {
        this.expectState = expectState;
    }

    public int getExpectVersion() {
        return expectVersion;
    }

    public void setExpectVersion(int expectVersion) {
        this.expectVersion = expectVersion;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public Map<String, String> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, String> outputProperties) {
        this.outputProperties = outputProperties;
    }

    public Set<String> getSecureOutputProperties() {
        return secureOutputProperties;
    }

    public void setSecureOutputProperties(Set<String> secureOutputProperties) {
        this.secureOutputProperties = secureOutputProperties;
    }
}
