/*
 * Adapts an Apache HttpClient GET response to the HttpResponse interface. Status and header
 * getters read the wrapped response directly. The body is handed out as a ResponseStream wrapper.
 * close() shuts that wrapper if it is still open and then releases the request's connection; after
 * that, any body access throws IllegalStateException.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

public class BasicGetResponse
    implements HttpResponse {
    private final HttpGet method;
    private final org.apache.http.HttpResponse response;

    private boolean closed;
    /**
     * Wrapper from the latest getContentStream call, kept so close() can shut it down.
     */
    private ResponseStream bodyStream;

    protected BasicGetResponse(HttpGet method, org.apache.http.HttpResponse response) {
        this.method = method;
        this.response = response;
    }

    public String getHeader(String name) {
        String value = null;
        // Only the first header with this name is used; if the header is absent, the result is
        // null.
        Header header = response.getFirstHeader(name);
        if (header != null) {
            value = header.getValue();
        }
        return value;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public int getCode() {
        return response.getStatusLine().getStatusCode();
    }

    public String getStatusLine() {
        return response.getStatusLine().toString();
    }

    public String getReason() {
        return response.getStatusLine().getReasonPhrase();
    }

    public synchronized String getContent()
    throws IOException {
        if (closed) {
            throw new IllegalStateException("closed");
        }
        // Reads the whole body as text through getContentStream, so a body-less response reaches
        // IO.readText with a null stream on a first call.
        return IO.readText(getContentStream());
    }

    public synchronized InputStream getContentStream() throws IOException {
        if (closed) {
            throw new IllegalStateException("closed");
        }
        
        InputStream stream = null;
        try {
            HttpEntity entity = response.getEntity();
            // With no entity on a first call, bodyStream stays null and null is returned.
            if (entity != null) {
                stream = entity.getContent();
                bodyStream = new ResponseStream(this, stream);
            }
        }
        finally {
            // This is true only when the raw stream opened but building the wrapper threw, so the
            // stream is closed and the connection released instead of leaking.
            if (bodyStream == null && stream != null) {
                try {
                    IO.close(stream);
                }
                finally {
                    close();
                }
            }
        }

        return bodyStream;
    }

    public synchronized void close() {
        // The flag makes repeated calls do nothing. Errors closing the wrapper are ignored, and
        // the finally releases the connection whatever happens.
        if (!closed) {
            closed = true;
            
            try {
                if (bodyStream != null && !bodyStream.isClosed()) {
                    bodyStream.closeInternal();
                }
            }
            catch (IOException ignored) {
            }
            finally {
                method.releaseConnection();
            }
        }
    }
}
