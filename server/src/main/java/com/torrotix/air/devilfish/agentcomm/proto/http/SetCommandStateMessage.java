package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * A change of a command's state, applied only if the command is still in the expected state version.
 */
public class SetCommandStateMessage {
    private CommandState expectState;
    private int expectVersion;
    private CommandState updateState;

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

    public CommandState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(CommandState updateState) {
        this.updateState = updateState;
    }
}
