/*
 * Sends a POST whose query comes from the inherited URIBuilder and whose body is the multipart
 * entity assembled from the added parts.
 */
package com.torrotix.codestation2.client.http;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart POST sent with HttpClient 4; its parameters go into the query.
 */
class BasicPostRequest extends BasicGetRequest implements PostRequest {

    /**
     * Its own HttpPost; since getMethod is overridden, inherited addHeader calls reach this object
     * and the inherited HttpGet goes unused.
     */
    private final HttpPost method = new HttpPost();
    private final MultipartEntityBuilder parts = MultipartEntityBuilder.create();

    BasicPostRequest(HttpClient httpClient, URI uri) {
        super(httpClient, uri);
    }

    @Override
    protected HttpRequestBase getMethod() {
        return method;
    }

    public void addFileMultiPart(String name, File file) {
        // The part name doubles as the file name the server sees.
        parts.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, name);
    }

    public void addStringMultiPart(String name, String value) {
        parts.addTextBody(name, value, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
    }

    @Override
    public HttpResponse execute() throws IOException {
        method.setURI(getUri());
        // The entity and URI are built at send time, so parts and parameters added before execute
        // are all included.
        method.setEntity(parts.build());
        return new BasicPostResponse(method, httpClient.execute(method));
    }
}
