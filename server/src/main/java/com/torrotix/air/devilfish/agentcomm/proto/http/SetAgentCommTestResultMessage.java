/*
 * Carries the agent's report of a communication test as plain get/set pairs. It holds three result
 * texts, the API URL that was tested, and start and end times for the server's part and the
 * agent's part of the test. Unset strings are null and unset times are 0.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The outcome of a communication test, sent by the agent.
 */
public class SetAgentCommTestResultMessage {
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    private String agentApiTestResult;
    /**
     * serverTestStart has the same name and type as the field of AgentConnectionTestMessage, the
     * message that asks the agent to run the test.
     */
    private long serverTestStart;
    private long serverTestEnd;
    /**
     * Each start has its own end, so a duration is end minus start; for example 1500 and 1800 give
     * 300, in whatever unit both values share.
     */
    private long agentTestStart;
    private long agentTestEnd;

    public String getApiTestUrl() {
        return apiTestUrl;
    }

    public void setApiTestUrl(String apiTestUrl) {
        this.apiTestUrl = apiTestUrl;
    }

    public String getWebsocketTestResult() {
        return websocketTestResult;
    }

    public void setWebsocketTestResult(String websocketTestResult) {
        this.websocketTestResult = websocketTestResult;
    }

    public String getApiTestResult() {
        return apiTestResult;
    }

    public void setApiTestResult(String apiTestResult) {
        this.apiTestResult = apiTestResult;
    }

    public String getAgentApiTestResult() {
        return agentApiTestResult;
    }

    public void setAgentApiTestResult(String agentApiTestResult) {
        this.agentApiTestResult = agentApiTestResult;
    }

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public long getServerTestEnd() {
        return serverTestEnd;
    }

    public void setServerTestEnd(long serverTestEnd) {
        this.serverTestEnd = serverTestEnd;
    }

    public long getAgentTestStart() {
        return agentTestStart;
    }

    public void setAgentTestStart(long agentTestStart) {
        this.agentTestStart = agentTestStart;
    }

    public long getAgentTestEnd() {
        return agentTestEnd;
    }

    public void setAgentTestEnd(long agentTestEnd) {
        this.agentTestEnd = agentTestEnd;
    }
}
