package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.util.Arrays;

/**
 * The input does not follow the stream-of-streams format.
 */
public class StreamCorruptedException extends IOException {

    private static final long serialVersionUID = 1L;

    public StreamCorruptedException(String message) {
        super(message);
    }

    /**
     * @param actual the byte read (-1 for the end of input) where one of expected was due.
     */
    public StreamCorruptedException(long offset, int actual, int... expected) {
        super("Unexpected " + actual + " at offset " + offset + ", expected one of " + Arrays.toString(expected));
    }
}
