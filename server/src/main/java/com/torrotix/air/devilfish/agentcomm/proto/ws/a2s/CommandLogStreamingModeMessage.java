/*
 * Tells the agent to turn log streaming on or off for the command with the given id. A message
 * built without setLogStreamingMode means off, since the boolean defaults to false.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.UUID;

/**
 * Turns the streaming of a command's log on or off.
 */
public class CommandLogStreamingModeMessage extends AgentMessage {
    private UUID commandId;
    private boolean logStreamingMode;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
