/*
 * Reports a command's outcome along with the state and version the caller expects the command to
 * be in. It also carries output properties and a set of secure output property names, and builds a
 * SetCommandOutcomeMessage from them.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.cmd.VersionedCommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SetCommandOutcomeRequest
        extends ApiRequest
{
    private UUID commandId;
    private VersionedCommandState expectState;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    /**
     * A set of names, and nothing here checks that each one appears as a key in outputProperties.
     */
    private Set<String> secureOutputProperties;


    public UUID getCommandId() {
        return this.commandId;
    }


    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }


    public VersionedCommandState getExpectState() {
        return this.expectState;
    }


    /**
     * Named setExpectedState, yet it fills the same expectState field that getExpectState and
     * toMessage read.
     */
    public void setExpectedState(VersionedCommandState expectedState) {
        this.expectState = expectedState;
    }


    public CommandOutcome getOutcome() {
        return this.outcome;
    }


    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }


    public Map<String, String> getOutputProperties() {
        return this.outputProperties;
    }


    public void setOutputProperties(Map<String, String> outputProps) {
        this.outputProperties = outputProps;
    }


    public Set<String> getSecureOutputProperties() {
        return this.secureOutputProperties;
    }


    public void setSecureOutputProperties(Set<String> secureOutputProps) {
        this.secureOutputProperties = secureOutputProps;
    }


    /**
     * expectState must be set, or this throws NullPointerException. The map and set are handed
     * over as the same objects, and commandId is not put into the message.
     */
    SetCommandOutcomeMessage toMessage() {
        SetCommandOutcomeMessage msg = new SetCommandOutcomeMessage();
        msg.setExpectState(this.getExpectState().getState());
        msg.setExpectVersion(this.getExpectState().getVersion());
        msg.setOutcome(this.getOutcome());
        msg.setOutputProperties(this.getOutputProperties());
        msg.setSecureOutputProperties(this.getSecureOutputProperties());
        return msg;
    }
}
