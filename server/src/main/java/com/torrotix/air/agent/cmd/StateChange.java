package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

/**
 * A queued wake-up of a command state machine: a versioned state from the server, or, without
 * one, an internal change that only makes the machine run.
 */
class StateChange {

    private final CommandState update;
    private final int updateVersion;

    StateChange() {
        this(null, 0);
    }

    StateChange(CommandState update, int updateVersion) {
        this.update = update;
        this.updateVersion = updateVersion;
    }

    boolean isInternalChange() {
        return update == null;
    }

    CommandState getUpdate() {
        return update;
    }

    int getUpdateVersion() {
        return updateVersion;
    }
}
