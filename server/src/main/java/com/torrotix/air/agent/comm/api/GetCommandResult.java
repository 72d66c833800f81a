/*
 * Result of fetching one command, carrying the returned AgentCommandMessage, which stays null
 * until setCommand is called.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;

public class GetCommandResult
        extends ApiResult<GetCommandRequest> {
    private AgentCommandMessage command;

    public AgentCommandMessage getCommand() {
        return command;
    }

    public void setCommand(AgentCommandMessage command) {
        this.command = command;
    }
}
