/*
 * Runs a small ThreadedServer demo that echoes client data. Each connection is handed to a new
 * EchoHandler from the server's handler pool. main binds to the host and port given on the command
 * line, serves for ten seconds and then shuts the server down.
 */
package com.torrotix.commons.net;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class EchoServer
extends ThreadedServer {

    /*
    ---------------------------------------------------------------------------
                            CLASS VARIABLES
    ---------------------------------------------------------------------------
     */
    private static Logger log = Logger.getLogger(EchoServer.class.getName());

    /*
    ---------------------------------------------------------------------------
                            CONSTRUCTORS
    ---------------------------------------------------------------------------
     */

    /**
     * Constructor.
     */
    public EchoServer() {
        super();
    }

    /**
     * Constructor.
     */
    public EchoServer(InetAddress bindAddr, int port) {
        super(bindAddr, port);
    }

    /*
    ---------------------------------------------------------------------------
                            INSTANCE METHODS
    ---------------------------------------------------------------------------
     */

    protected ConnectionHandler createNewConnectionHandler() {
        log.debug("EchoServer createNewConnectionHandler()");
        // The handler pool's getNewInstance calls this whenever it needs another handler. Each
        // handler is tied to this server so it can check itself back into the pool after its
        // connection ends.
        return new EchoHandler(this);
    }

    /*
    ---------------------------------------------------------------------------
                            CLASS METHODS
    ---------------------------------------------------------------------------
     */
    public static void main(String argv[])
    throws Exception {
        // Exactly two arguments, a host name or address and a port, are needed. Any other count
        // only prints the usage text.
        if (argv.length == 2) {
            InetAddress bindAddr = InetAddress.getByName(argv[0]);
            int port = Integer.parseInt(argv[1]);

            EchoServer server = new EchoServer(bindAddr, port);
            server.start();

            // The server accepts connections on its own threads while main sleeps for 10000 ms. An
            // interrupt cuts the sleep short and goes straight to shutdown.
            try { Thread.sleep(10000); } catch (InterruptedException ie) { /* do nothing */ }

            // shutdown closes the server socket, which makes the blocked accept fail and ends the
            // listener loop.
            server.shutdown();
        }
        else {
            printUsage();
        }
    }

    /**
     * Print the Application usage information to the Standard Output.
     */
    protected static void printUsage() {
        System.out.println("Usage:");
        System.out.println("\tjava threadedServer.EchoServer <host> <port>");
    }
}
