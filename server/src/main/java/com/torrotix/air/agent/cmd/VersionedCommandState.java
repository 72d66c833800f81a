/*
 * Holds a command state together with the version it was reported with, and neither can change
 * after construction. The state must not be null, the version is stored as given, and toString
 * prints "state:version".
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

public class VersionedCommandState {
    private final CommandState state;
    private final int version;

    public VersionedCommandState(CommandState state, int version) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        this.state = state;
        this.version = version;
    }

    public CommandState getState() {
        return state;
    }

    public int getVersion() {
        return version;
    }

    public String toString() {
        return state + ":" + version;
    }
}
