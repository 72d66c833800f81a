/*
 * Bytes accumulate in an in-memory buffer; each toByteString call copies them out, so appending
 * can continue afterwards.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes into a ByteString.
 */
class ByteStringBuilder {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    void append(byte b) {
        bytes.write(b);
    }

    ByteString toByteString() {
        return new ByteString(bytes.toByteArray());
    }
}
