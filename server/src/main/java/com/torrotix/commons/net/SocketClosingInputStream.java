package com.torrotix.commons.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An input stream of a socket that closes the socket when it is closed.
 */
public class SocketClosingInputStream extends FilterInputStream {

    private final Socket socket;

    /**
     * Reads the socket's own input stream.
     */
    public SocketClosingInputStream(Socket socket) throws IOException {
        this(socket.getInputStream(), socket);
    }

    /**
     * @param in a stream reading from the socket, such as a buffered one
     */
    public SocketClosingInputStream(InputStream in, Socket socket) {
        super(in);
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            socket.close();
        }
    }
}
