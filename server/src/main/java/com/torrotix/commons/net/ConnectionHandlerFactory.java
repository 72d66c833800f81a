package com.torrotix.commons.net;

/**
 * Creates the connection handlers of a {@link ThreadedServer}.
 */
public interface ConnectionHandlerFactory {

    ConnectionHandler createNewConnectionHandler(ThreadedServer server);
}
