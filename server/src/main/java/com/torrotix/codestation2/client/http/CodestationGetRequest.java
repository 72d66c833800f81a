package com.torrotix.codestation2.client.http;

/**
 * A GET in the client protocol.
 */
public class CodestationGetRequest extends CodestationRequest {

    public CodestationGetRequest(GetRequest request, int protocolVersion) {
        super(request, protocolVersion);
    }
}
