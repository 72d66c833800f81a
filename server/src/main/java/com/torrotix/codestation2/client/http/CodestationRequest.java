/*
 * Wraps a GetRequest or PostRequest so callers add protocol headers and parameters through one
 * type; the version header is set once at construction, and execute sends the wrapped request and
 * returns its answer as a CodestationResponse.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * A request in the client protocol: it carries the protocol version and, when given, the auth
 * token and the client id as headers.
 */
public abstract class CodestationRequest {

    private final GetRequest request;

    protected CodestationRequest(GetRequest request, int protocolVersion) {
        this.request = request;
        // Set here so every request carries the version, whatever the caller adds later.
        request.addHeader("Codestation-Protocol-Version", String.valueOf(protocolVersion));
    }

    public URI getUri() {
        return request.getUri();
    }

    public void addCodestationAuthorizationHeader(String authToken) {
        // A null token leaves the request without this header.
        if (authToken != null) {
            request.addHeader("Authorization-Token", authToken);
        }
    }

    public void addClientId(UUID clientId) {
        if (clientId != null) {
            request.addHeader("Codestation-Client-Id", clientId.toString());
        }
    }

    /**
     * Adds the parameter unless value is null.
     */
    public void addParameter(String name, Object value) {
        if (value != null) {
            request.addParameter(name, String.valueOf(value));
        }
    }

    /**
     * Entries with null values are skipped by addParameter; parameters go in the map's iteration
     * order.
     */
    public void addParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            addParameter(parameter.getKey(), parameter.getValue());
        }
    }

    protected void addHeader(String name, String value) {
        request.addHeader(name, value);
    }

    public CodestationResponse execute() throws IOException {
        return new CodestationResponse(request.execute());
    }
}
