package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps another response and adds reading of the Codestation protocol version header. All other
 * calls pass straight through.
 */
public class CodestationResponse
    implements HttpResponse {
    private final HttpResponse delegate;

    public CodestationResponse(HttpResponse delegate) {
        this.delegate = delegate;
    }

    public void close() {
        delegate.close();
    }

    public String getContentType() {
        // Goes through this class's getHeader, not the delegate's getContentType.
        return getHeader("Content-Type");
    }

    public String getContent() throws IOException {
        return delegate.getContent();
    }

    public InputStream getContentStream() throws IOException {
        return delegate.getContentStream();
    }

    public int getCode() {
        return delegate.getCode();
    }

    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    public String getReason() {
        return delegate.getReason();
    }

    public String getStatusLine() {
        return delegate.getStatusLine();
    }

    /**
     * Returns the protocol version advertised by the server or 0 if no version string could be parsed from the response.
     * 
     * @return the protocol version advertised by the server or 0 if no version string could be parsed from the response.
     */
    public int getProtocolVersion() {
        int version = 0;

        String versionStr = getHeader("Codestation-Protocol-Version");
        // A missing header and a non-integer value both give 0; "3" gives 3, while "3.1" or ""
        // gives 0.
        if (versionStr != null) {
            try {
                version = Integer.parseInt(versionStr);
            }
            catch (NumberFormatException ignored) {
            }
        }
        
        return version;
    }
}
