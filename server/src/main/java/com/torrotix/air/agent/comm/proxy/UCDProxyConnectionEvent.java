package com.torrotix.air.agent.comm.proxy;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * Fired on a channel when its HTTP proxy has connected it to the server, with the headers of the
 * proxy's answer.
 */
public class UCDProxyConnectionEvent {

    private final HttpHeaders responseHeaders;

    public UCDProxyConnectionEvent(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public HttpHeaders responseHeaders() {
        return responseHeaders;
    }
}
