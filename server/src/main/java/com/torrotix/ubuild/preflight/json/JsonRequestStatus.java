package com.torrotix.ubuild.preflight.json;

import java.net.URI;

/**
 * The status of a preflight build request: the address of its build once one exists, and the
 * number of requests it waits for while it waits on dependencies.
 */
public class JsonRequestStatus {
    private final long requestId;
    private final URI url;
    private final String status;
    private final boolean complete;
    private final URI buildUrl;
    private final Integer waitingCount;

    public JsonRequestStatus(long requestId, URI url, String status, boolean complete, URI buildUrl,
            Integer waitingCount) {
        this.requestId = requestId;
        this.url = url;
        this.status = status;
        this.complete = complete;
        this.buildUrl = buildUrl;
        this.waitingCount = waitingCount;
    }

    public long getRequestId() {
        return requestId;
    }

    public URI getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public boolean isComplete() {
        return complete;
    }

    public URI getBuildUrl() {
        return buildUrl;
    }

    public Integer getWaitingCount() {
        return waitingCount;
    }
}
