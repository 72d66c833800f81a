package com.torrotix.air.agent.comm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;

/**
 * The answer of the server's agent API to one request: its HTTP status and, on error, the
 * server's error message.
 */
public abstract class ApiResult<R extends ApiRequest> {

    private R request;
    private int status;
    private ErrorMessage errorMessage;

    public R getRequest() {
        return request;
    }

    public void setRequest(R request) {
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return true for a 2xx status
     */
    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
