package com.torrotix.codestation2.client.cli.sos;

import java.nio.charset.StandardCharsets;

/**
 * An unchangeable sequence of bytes.
 */
class ByteString {

    private final byte[] bytes;

    ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    int length() {
        return bytes.length;
    }

    /**
     * @return the byte at index as a value from 0 to 255.
     */
    int byteAt(int index) {
        return bytes[index] & 0xff;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
