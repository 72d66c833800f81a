package com.torrotix.codestation2.client.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response; closing it also closes the response.
 */
class ResponseStream extends FilterInputStream {

    private final HttpResponse response;
    private boolean closed = false;

    ResponseStream(HttpResponse response, InputStream in) {
        super(in);
        this.response = response;
    }

    @Override
    public void close() throws IOException {
        try {
            closeInternal();
        }
        finally {
            response.close();
        }
    }

    /**
     * Closes the body only; the response closes itself.
     */
    synchronized void closeInternal() throws IOException {
        if (!closed) {
            closed = true;
            super.close();
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }
}
