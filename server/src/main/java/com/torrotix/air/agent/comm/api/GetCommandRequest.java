/*
 * Request naming one command by its UUID, whose details the caller wants returned.
 */
package com.torrotix.air.agent.comm.api;

import java.util.UUID;

public class GetCommandRequest
        extends ApiRequest
{
    private UUID commandId;


    public UUID getCommandId() {
        return this.commandId;
    }


    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
}
