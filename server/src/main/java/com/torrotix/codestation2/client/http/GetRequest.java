package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.net.URI;

/**
 * An HTTP request to one URI, sent by execute.
 */
public interface GetRequest {

    URI getUri();

    void addHeader(String name, String value);

    /**
     * Adds a query parameter.
     */
    void addParameter(String name, String value);

    HttpResponse execute() throws IOException;
}
