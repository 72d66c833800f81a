/*
 * Holds one HttpClientContext per thread: get ignores the request and returns the calling thread's
 * value, which set and remove change for that thread only.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.http.HttpContextProvider;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

class RelayHttpContextProvider
        implements HttpContextProvider {
    
    private final ThreadLocal<HttpClientContext> contexts
        = new ThreadLocal<HttpClientContext>();
    
    @Override
    public HttpClientContext get(HttpUriRequest req) {
        return contexts.get();
    }
    
    public void set(HttpClientContext value) {
        contexts.set(value);
    }
    
    public void remove() {
        contexts.set(null);
    }
}
