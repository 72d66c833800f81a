/*
 * Carries a command id, the state and version the caller expects the command to be in, and the
 * state to move it to. It turns the last three into a SetCommandStateMessage.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.cmd.VersionedCommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import java.util.UUID;

public class ChangeStateRequest
        extends ApiRequest
{
    private UUID commandId;
    /**
     * The expected state paired with its version, split into two separate message fields by
     * toMessage.
     */
    private VersionedCommandState expectState;
    private CommandState updateState;


    public UUID getCommandId() {
        return this.commandId;
    }


    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }


    public VersionedCommandState getExpectState() {
        return this.expectState;
    }


    public void setExpectState(VersionedCommandState expectState) {
        this.expectState = expectState;
    }


    public CommandState getUpdateState() {
        return this.updateState;
    }


    public void setUpdateState(CommandState updateState) {
        this.updateState = updateState;
    }


    /**
     * expectState must be set first, or this throws NullPointerException. Only the expected state,
     * its version and the target state are copied, and commandId stays on the request.
     */
    SetCommandStateMessage toMessage() {
        SetCommandStateMessage msg = new SetCommandStateMessage();
        msg.setExpectState(this.getExpectState().getState());
        msg.setExpectVersion(this.getExpectState().getVersion());
        msg.setUpdateState(this.getUpdateState());
        return msg;
    }
}
