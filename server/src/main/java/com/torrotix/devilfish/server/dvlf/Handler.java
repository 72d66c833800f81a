/*
 * Serves one connection of a service by reading its request from in and writing replies to out.
 */
package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

public interface Handler {
    
    /**
     * Handles a connection.
     */
    public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException;

}
