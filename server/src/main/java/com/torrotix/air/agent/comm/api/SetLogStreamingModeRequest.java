/*
 * Request to switch log streaming on or off for one command, identified by UUID.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import java.util.UUID;

public class SetLogStreamingModeRequest
        extends ApiRequest
{
    private UUID commandId;
    /**
     * A primitive, so it is false until set and toMessage never sees null.
     */
    private boolean logStreamingMode;


    public UUID getCommandId() {
        return this.commandId;
    }


    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }


    public boolean isLogStreamingMode() {
        return this.logStreamingMode;
    }


    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }


    /**
     * Builds the message from the flag alone, and commandId stays on the request without being
     * copied.
     */
    SetCommandLogStreamingModeMessage toMessage() {
        SetCommandLogStreamingModeMessage msg = new SetCommandLogStreamingModeMessage();
        msg.setLogStreamingMode(this.logStreamingMode);
        return msg;
    }
}
