package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a StreamOfInputStreams; it ends at the next boundary or when closed.
 */
class InputSubStream extends InputStream {

    private final StreamOfInputStreams owner;
    private boolean closed = false;

    InputSubStream(StreamOfInputStreams owner) {
        this.owner = owner;
    }

    @Override
    public int read() throws IOException {
        if (closed) {
            return -1;
        }
        int b = owner.readForSubStream();
        if (b == -1) {
            closed = true;
        }
        return b;
    }

    void setClosed() {
        closed = true;
    }
}
