/*
 * Request to upload a command's log, naming the command by UUID and the local file whose content
 * is to be sent.
 */
package com.torrotix.air.agent.comm.api;

import java.io.File;
import java.util.UUID;

public class UploadLogRequest
        extends ApiRequest
{
    private UUID commandId;
    private File logContent;


    public UUID getCommandId() {
        return this.commandId;
    }


    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }


    public File getLogContent() {
        return this.logContent;
    }


    public void setLogContent(File logContent) {
        this.logContent = logContent;
    }
}
