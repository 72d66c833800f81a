/*
 * Echoes one read from each client connection. The server's pool runs this handler, which reads a
 * single chunk of at most 256 bytes, prints it to standard output and writes the same bytes back.
 * The base class then closes the streams and the socket.
 */
package com.torrotix.commons.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class EchoHandler
extends ConnectionHandlerBase {

    /*
    ---------------------------------------------------------------------------
                            CONSTRUCTORS
    ---------------------------------------------------------------------------
     */

    EchoHandler(ThreadedServer ts) {
        super(ts);
    }

    /*
    ---------------------------------------------------------------------------
                            INSTANCE METHODS
    ---------------------------------------------------------------------------
     */

    public void handleConnection(InputStream in, OutputStream out)
    throws IOException {
        BufferedInputStream is = new BufferedInputStream(in);
        BufferedOutputStream os = new BufferedOutputStream(out);

        byte buffer[] = new byte[256];
        // read returns -1 at end of stream, so the value is clamped to 0. A client that sends
        // nothing then gets an empty String and a zero-length write instead of an exception.
        int bytesRead = Math.max(0, is.read(buffer));

        System.out.println("read: " + new String(buffer, 0, bytesRead));
        os.write(buffer, 0, bytesRead);
        os.flush();
    }
}
