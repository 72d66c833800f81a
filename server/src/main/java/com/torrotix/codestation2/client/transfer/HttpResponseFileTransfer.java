/*
 * Wraps a download response as a stream transfer: the response's content stream feeds
 * StreamFileTransfer together with the filter, and the response itself is kept only so that close
 * can release it.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.http.CodestationResponse;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;

import java.io.IOException;

/**
 * The files of a download response; finishing or aborting the transfer closes the response.
 */
public class HttpResponseFileTransfer extends StreamFileTransfer {

    private final CodestationResponse response;

    public HttpResponseFileTransfer(CodestationResponse response, ArtifactFilterSpecifier filter) throws IOException {
        super(response.getContentStream(), filter);
        this.response = response;
    }

    @Override
    protected void close() {
        try {
            super.close();
        }
        finally {
            // Inside finally, so the response is released even when closing the stream transfer
            // throws.
            response.close();
        }
    }
}
