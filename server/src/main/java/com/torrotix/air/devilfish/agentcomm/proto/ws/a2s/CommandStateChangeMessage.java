/*
 * Tells the agent that a command moved from one state to another on the server, along with the
 * version of the new state. The newState and newStateVersion pair has the same shape as the
 * expectState and expectVersion pair that SetCommandStateMessage and SetCommandOutcomeMessage
 * carry.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import java.util.UUID;

/**
 * A command changed state on the server.
 */
public class CommandStateChangeMessage extends AgentMessage {
    private UUID commandId;
    private CommandState oldState;
    private CommandState newState;
    private int newStateVersion;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public CommandState getOldState() {
        return oldState;
    }

    public void setOldState(CommandState oldState) {
        this.oldState = oldState;
    }

    public CommandState getNewState() {
        return newState;
    }

    public void setNewState(CommandState newState) {
        this.newState = newState;
    }

    public int getNewStateVersion() {
        return newStateVersion;
    }

    public void setNewStateVersion(int newStateVersion) {
        this.newStateVersion = newStateVersion;
    }
}
