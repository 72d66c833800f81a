package com.torrotix.codestation2.client.cli.sos;

/**
 * Bytes held back while a delimiter might be starting, handed out again first in, first out.
 */
class ReadAheadBuffer {

    private final int[] bytes;
    private int start = 0;
    private int count = 0;

    ReadAheadBuffer(int capacity) {
        this.bytes = new int[capacity];
    }

    boolean isEmpty() {
        return count == 0;
    }

    void buffer(int b) {
        if (count == bytes.length) {
            throw new IllegalStateException("Read ahead buffer full");
        }
        bytes[(start + count++) % bytes.length] = b;
    }

    /**
     * @return the oldest held byte, which is removed.
     */
    int unbuffer() {
        if (count == 0) {
            throw new IllegalStateException("Read ahead buffer empty");
        }
        int b = bytes[start];
        start = (start + 1) % bytes.length;
        count--;
        return b;
    }

    void discard() {
        start = 0;
        count = 0;
    }
}
