/*
 * Holds the outcome of a preflight build for a reply: the build life ID, the build's address, a
 * status text, whether the build has finished, and the address of the request behind it.
 * JsonBuildStatusMarshaller writes all five values.
 */
package com.torrotix.ubuild.preflight.json;

import java.net.URI;

/**
 * The status of a preflight build, with the address of its request's status.
 */
public class JsonBuildStatus {
    private final long buildLifeId;
    private final URI url;
    private final String status;
    private final boolean complete;
    private final URI requestUrl;

    public JsonBuildStatus(long buildLifeId, URI url, String status, boolean complete, URI requestUrl) {
        this.buildLifeId = buildLifeId;
        this.url = url;
        this.status = status;
        this.complete = complete;
        this.requestUrl = requestUrl;
    }

    public long getBuildLifeId() {
        return buildLifeId;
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

    public URI getRequestUrl() {
        return requestUrl;
    }
}
