/*
 * Holds the figures of a communication test: three timing values, the tested API URL and three
 * result strings. It copies them one to one into a SetAgentCommTestResultMessage.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

public class SetCommTestResultRequest
        extends ApiRequest
{
    /**
     * The three timing values are plain longs with no unit fixed here, and any left unset stays 0
     * and is sent as 0.
     */
    private long serverTestStart;
    private long agentTestStart;
    private long agentTestEnd;
    private String apiTestUrl;
    /**
     * The string fields stay null unless set and are passed through as null.
     */
    private String websocketTestResult;
    private String apiTestResult;
    private String agentApiTestResult;

    
    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public String getApiTestUrl() {
        return this.apiTestUrl;
    }

    public void setApiTestUrl(String apiTestUrl) {
        this.apiTestUrl = apiTestUrl;
    }

    public String getWebsocketTestResult() {
        return this.websocketTestResult;
    }

    public void setWebsocketTestResult(String websocketTestResult) {
        this.websocketTestResult = websocketTestResult;
    }

    public String getApiTestResult() {
        return this.apiTestResult;
    }

    public void setApiTestResult(String apiTestResult) {
        this.apiTestResult = apiTestResult;
    }

    public String getAgentApiTestResult() {
        return this.agentApiTestResult;
    }

    public void setAgentApiTestResult(String agentApiTestResult) {
        this.agentApiTestResult = agentApiTestResult;
    }

    public long getAgentTestStart() {
        return agentTestStart;
    }

    /**
     * The parameter is named testStart but the value goes into agentTestStart, and setAgentTestEnd
     * does the same for agentTestEnd.
     */
    public void setAgentTestStart(long testStart) {
        this.agentTestStart = testStart;        
    }

    public long getAgentTestEnd() {
        return agentTestEnd;
    }

    public void setAgentTestEnd(long testEnd) {
        this.agentTestEnd = testEnd;
    }

    /**
     * Copies all seven fields without checks, so setters may be called in any order and missing
     * values go out as 0 or null.
     */
    SetAgentCommTestResultMessage toMessage() {
        SetAgentCommTestResultMessage msg = new SetAgentCommTestResultMessage();
        msg.setAgentApiTestResult(this.agentApiTestResult);
        msg.setAgentTestEnd(this.agentTestEnd);
        msg.setAgentTestStart(this.agentTestStart);
        msg.setApiTestResult(this.apiTestResult);
        msg.setApiTestUrl(this.apiTestUrl);
        msg.setServerTestStart(this.serverTestStart);
        msg.setWebsocketTestResult(this.websocketTestResult);
        return msg;
    }
}
