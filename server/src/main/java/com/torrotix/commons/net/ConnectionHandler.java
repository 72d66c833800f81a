package com.torrotix.commons.net;

import java.net.Socket;

/**
 * Serves one client connection of a {@link ThreadedServer}. Handlers are pooled: each is given a
 * socket, run on a pool thread, and then reused.
 */
public interface ConnectionHandler extends Runnable {

    /**
     * Sets the socket of the connection to serve next.
     */
    void setSocket(Socket socket);

    /**
     * Called when the pool discards the handler.
     */
    void expire();

    /**
     * @return whether the pool may still hand out this handler
     */
    boolean isValid();
}
