package com.torrotix.security.authentication;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the value of an HTTP request header.
 */
public class HttpHeaderCallback implements Callback {

    private final String headerName;
    private String headerValue;

    public HttpHeaderCallback(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    /**
     * @return the header value, or null if the request has no such header
     */
    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
