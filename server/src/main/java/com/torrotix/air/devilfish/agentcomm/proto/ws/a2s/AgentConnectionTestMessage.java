package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Asks the agent to test its connections, downloading the given file from the server.
 */
public class AgentConnectionTestMessage extends AgentMessage {
    private String testFileDownloadUrl;
    private long serverTestStart;

    public String getTestFileDownloadUrl() {
        return testFileDownloadUrl;
    }

    public void setTestFileDownloadUrl(String testFileDownloadUrl) {
        this.testFileDownloadUrl = testFileDownloadUrl;
    }

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }
}
