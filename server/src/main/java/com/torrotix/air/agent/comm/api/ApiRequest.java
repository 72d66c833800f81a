/*
 * Base for API request objects, holding a request id and an optional affinity token that stays
 * null until set.
 */
package com.torrotix.air.agent.comm.api;

import java.util.UUID;

public abstract class ApiRequest {
    
    private UUID requestId;
    private AffinityToken affinityToken;

    
    public ApiRequest() {
        // Each request starts with a fresh random id, which setRequestId can replace.
        this.requestId = UUID.randomUUID();
    }
    
    public UUID getRequestId() {
        return this.requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public AffinityToken getAffinityToken() {
        return this.affinityToken;
    }

    public void setAffinityToken(AffinityToken affinityToken) {
        this.affinityToken = affinityToken;
    }
}
