/*
 * Field for field the same as SetCommandStateConflictMessage but a separate type, answering an
 * outcome rather than a state change. When unset, actualState is null and actualStateVersion is 0.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The server's answer when an outcome met another state than expected.
 */
public class SetCommandOutcomeConflictMessage {
    private CommandState actualState;
    private int actualStateVersion;

    public CommandState getActualState() {
        return actualState;
    }

    public void setActualState(CommandState actualState) {
        this.actualState = actualState;
    }

    public int getActualStateVersion() {
        return actualStateVersion;
    }

    public void setActualStateVersion(int actualStateVersion) {
        this.actualStateVersion = actualStateVersion;
    }
}
