package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * The state of one command as the server lists it for an agent.
 */
public class AgentCommandStateSummary {
    private UUID id;
    private CommandState state;
    private int stateVersion;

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

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }
}
