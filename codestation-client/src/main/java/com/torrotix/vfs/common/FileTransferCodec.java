package com.torrotix.vfs.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Frames the files of one transfer in a single stream: each file is its length as an 8-byte
 * big-endian number followed by that many bytes. A missing file is the length -1 and no bytes.
 */
public class FileTransferCodec {

    /**
     * Writes one file. {@code content} may be null for a missing file; otherwise exactly
     * {@code length} bytes are read from it.
     */
    public void encode(OutputStream out, InputStream content, long length) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(content == null ? -1 : length);
        byte[] buffer = new byte[8192];
        for (long left = content == null ? 0 : length; left > 0; ) {
            int count = content.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (count < 0) {
                throw new EOFException("File ended " + left + " bytes short of its length");
            }
            data.write(buffer, 0, count);
            left -= count;
        }
        data.flush();
    }

    /**
     * Reads one file written by {@link #encode} into {@code out}.
     *
     * @return its length, or -1 for a missing file (nothing is written then)
     */
    public long decode(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        long length = data.readLong();
        byte[] buffer = new byte[8192];
        for (long left = length; left > 0; ) {
            int count = data.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (count < 0) {
                throw new EOFException("Transfer ended " + left + " bytes short of a file");
            }
            out.write(buffer, 0, count);
            left -= count;
        }
        return length;
    }
}
