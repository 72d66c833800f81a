package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Turns the streaming of a command's log on or off.
 */
public class SetCommandLogStreamingModeMessage {
    private boolean logStreamingMode;

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
