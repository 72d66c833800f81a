package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.net.Socket;

/**
 * Handles the socket.  The socket provides handshaking protocol information
 * and specifics about the socket.
 */
public interface SocketHandler 
extends Handler {
    
    /**
     * Handles communication with an outside socket.
     * Note, the handler is responsible for closing the socket and any other
     * resources that may have been opened.
     */
    public void handleSocket(Socket socket)
    throws IOException, ClassNotFoundException;
    
}
