/*
 * Holds the fields of a request that adds a byte range of a local log file to a command's log on
 * the server.
 */
package com.torrotix.air.agent.comm.api;

import java.io.File;
import java.util.UUID;

/**
 * Appends a range of a log file to the log the server holds for a command.
 */
public class ExtendLogRequest extends ApiRequest {
    private UUID commandId;
    private File logContent;
    /**
     * offset and length pick the bytes of logContent to send; both default to 0 and are stored
     * here without any range check.
     */
    private long offset;
    private long length;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public File getLogContent() {
        return logContent;
    }

    public void setLogContent(File logContent) {
        this.logContent = logContent;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
