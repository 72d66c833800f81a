/*
 * Hands out GET and multipart POST requests that all send through the one HttpClient given at
 * construction, so they share its settings.
 */
package com.torrotix.codestation2.client.http;

import java.net.URI;

import org.apache.http.client.HttpClient;

/**
 * Requests sent with an HttpClient 4 client.
 */
public class BasicRequestFactory implements RequestFactory {

    private final HttpClient httpClient;

    public BasicRequestFactory(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public GetRequest newGetRequest(URI uri) {
        return new BasicGetRequest(httpClient, uri);
    }

    public PostRequest newPostRequest(URI uri) {
        return new BasicPostRequest(httpClient, uri);
    }
}
