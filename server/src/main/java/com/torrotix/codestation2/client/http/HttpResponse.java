package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A server's answer to a request. It holds the connection until closed.
 */
public interface HttpResponse {

    int getCode();

    String getReason();

    String getStatusLine();

    /**
     * @return the first value of the header, or null when there is none.
     */
    String getHeader(String name);

    String getContentType();

    String getContent() throws IOException;

    /**
     * @return the body, whose closing closes this response; null when there is no body.
     */
    InputStream getContentStream() throws IOException;

    void close();
}
