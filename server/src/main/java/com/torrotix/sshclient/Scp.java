package com.torrotix.sshclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for the scp protocol.
 */
public final class Scp {

    private Scp() {
    }

    /**
     * Reads the acknowledgement scp sends after each command: 0 for success, 1 (error) or 2 (fatal
     * error) followed by a message line.
     *
     * @param operation the operation acknowledged, for the exception message
     * @param in        the stream from the remote scp
     * @throws IOException if scp reports an error or the stream ends
     */
    public static void checkAck(String operation, InputStream in)
    throws IOException {
        int b = in.read();
        if (b == 0) {
            return;
        }
        if (b == -1) {
            throw new IOException("Unexpected end of stream awaiting scp acknowledgement for " + operation);
        }
        if (b == 1 || b == 2) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                message.write(c);
            }
            throw new IOException((b == 2 ? "scp fatal error during " : "scp error during ") + operation + ": "
                + message.toString("UTF-8"));
        }
        throw new IOException("Unexpected scp acknowledgement " + b + " for " + operation);
    }
}
