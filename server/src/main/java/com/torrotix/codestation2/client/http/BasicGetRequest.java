/*
 * Builds one GET: parameters collect in a URIBuilder, headers go on whatever request object
 * getMethod returns, and execute fixes the URI at send time and sends through the shared
 * HttpClient. Subclasses override getMethod so inherited header calls land on their own request.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

/**
 * A GET sent with HttpClient 4; its parameters go into the query.
 */
class BasicGetRequest implements GetRequest {

    protected final HttpClient httpClient;
    private final URIBuilder uri;
    private final HttpGet method = new HttpGet();

    BasicGetRequest(HttpClient httpClient, URI uri) {
        this.httpClient = httpClient;
        this.uri = new URIBuilder(uri);
    }

    /**
     * Builds the URI from the base and every parameter added so far; a URISyntaxException becomes
     * an unchecked IllegalArgumentException.
     */
    public URI getUri() {
        try {
            return uri.build();
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void addHeader(String name, String value) {
        getMethod().addHeader(name, value);
    }

    public void addParameter(String name, String value) {
        uri.addParameter(name, value);
    }

    protected HttpRequestBase getMethod() {
        return method;
    }

    public HttpResponse execute() throws IOException {
        method.setURI(getUri());
        return new BasicGetResponse(method, httpClient.execute(method));
    }
}
