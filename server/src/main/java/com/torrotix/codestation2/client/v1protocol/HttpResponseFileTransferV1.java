package com.torrotix.codestation2.client.v1protocol;

import com.torrotix.codestation2.client.http.CodestationResponse;

import java.io.IOException;

/**
 * The files of a download response in protocol version 1; finishing or aborting the transfer
 * closes the response.
 */
public class HttpResponseFileTransferV1 extends StreamFileTransferV1 {

    private final CodestationResponse response;

    public HttpResponseFileTransferV1(CodestationResponse response) throws IOException {
        super(response.getContentStream());
        this.response = response;
    }

    @Override
    protected void close() {
        try {
            super.close();
        }
        finally {
            response.close();
        }
    }
}
