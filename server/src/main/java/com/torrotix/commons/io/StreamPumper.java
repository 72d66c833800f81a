package com.torrotix.commons.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from an input stream to an output stream. Neither stream is closed or flushed.
 */
public final class StreamPumper {

    private static final int BUFFER_SIZE = 8192;

    private StreamPumper() {
    }

    /**
     * Copies until the input ends.
     */
    public static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies exactly the given number of bytes, leaving the rest of the input unread.
     *
     * @throws EOFException if the input ends first
     */
    public static void pump(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = length;
        while (remaining > 0) {
            int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (count == -1) {
                throw new EOFException("Stream ended " + remaining + " bytes short of " + length);
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
    }
}
