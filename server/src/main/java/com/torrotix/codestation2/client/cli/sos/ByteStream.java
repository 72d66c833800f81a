package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input byte by byte, counting the bytes read, with room to push back one byte.
 */
class ByteStream {

    private final InputStream in;
    private long offset = 0;
    private int pushedBack = -2;

    ByteStream(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next byte (0 to 255), or -1 at the end of the input.
     */
    int read() throws IOException {
        int b = pushedBack;
        if (b == -2) {
            b = in.read();
        }
        pushedBack = -2;
        if (b != -1) {
            offset++;
        }
        return b;
    }

    /**
     * Puts back the byte just read, so the next read returns it again.
     */
    void unread(int b) {
        if (pushedBack != -2) {
            throw new IllegalStateException("A byte is already pushed back");
        }
        pushedBack = b;
        if (b != -1) {
            offset--;
        }
    }

    /**
     * @return how many bytes have been read.
     */
    long offset() {
        return offset;
    }

    void close() throws IOException {
        in.close();
    }
}
