/*
 * Result of listing commands, holding a list of command state summaries.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import java.util.List;

public class GetCommandsResult
        extends ApiResult<GetCommandsRequest> {
    private List<AgentCommandStateSummary> commands;
    
    
    public List<AgentCommandStateSummary> getCommands() {
        return this.commands;
    }
    
    
    /**
     * Stores the given list itself without copying it, so later changes to that list show through
     * getCommands.
     */
    public void setCommands(List<AgentCommandStateSummary> commands) {
        this.commands = commands;
    }
}
