package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Class to be implemented by all connection handlers to be used with
 * {@link ThreadedServer}.
 */
public abstract class ConnectionHandlerBase2
implements ConnectionHandler {
    /*
    ---------------------------------------------------------------------------
                            CLASS VARIABLES
    ---------------------------------------------------------------------------
     */
    private static Logger                   log = Logger.getLogger(ConnectionHandlerBase2.class);

    /*
    ---------------------------------------------------------------------------
                            INSTANCE VARIABLES
    ---------------------------------------------------------------------------
     */
    protected Socket                        socket = null;
    protected ThreadedServer                threadedServer = null;

    /*
    ---------------------------------------------------------------------------
                            CONSTRUCTORS
    ---------------------------------------------------------------------------
     */
    /**
     * Constructor.
     */
    protected ConnectionHandlerBase2(ThreadedServer threadedServer) {
        this.threadedServer = threadedServer;
    }

    /*
    ---------------------------------------------------------------------------
                            INSTANCE METHODS
    ---------------------------------------------------------------------------
     */
    /**
     * Sets the Socket on which the client connection is held.
     */
    public void setSocket(Socket s) {
        log.debug("Socket set on handler." + s);
        socket = s;
    }

    /**
     * Gets the Socket on which the client connection is held.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Executes the ConnectionHandler.
     */
    public void run() {
        log.debug("ConnectionHandler being run.");

        // save the original name of the thread
        Socket socket = this.socket;
        String origThreadName = Thread.currentThread().getName();

        try {
            Thread.currentThread().setName(origThreadName + " " + socket.getRemoteSocketAddress());
            // The returned socket is the one closed below. An override that returns null keeps
            // run() from closing it, leaving the connection to whoever holds it.
            socket = handleConnection2(socket);
        }
        catch (IOException ioe) {
            NetUtils.logException(log, ioe);
        }
        finally { // no matter what happens, reset the thread's name and close the socket
            Thread.currentThread().setName(origThreadName);
            
            // Null means the handler kept ownership of the socket.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // The handler goes back to the pool only after cleanup; the next checkout sets a new
        // socket.
        threadedServer.handlerPool.checkIn(this);
    }

    public Socket handleConnection2(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        InputStream in   = socket.getInputStream();

        try {
            handleConnection(in, out);
        }
        finally {
            // Each step has its own try, so one failure never skips the others.
            try { in.close(); } catch (IOException e) { /* do nothing */ }
            try { out.flush(); } catch (IOException e) { /* do nothing */ }
            try { out.close(); } catch (IOException e) { /* do nothing */ }
        }
        // Returning the socket tells run() to close it.
        return socket;
    }

    public void handleConnection(Socket socket) throws IOException {
        // The one-argument form drops the returned socket, so run() alone decides whether it gets
        // closed.
        handleConnection2(socket);
    }

    public abstract void handleConnection(InputStream in, OutputStream out)
    throws IOException;

    /**
     * Default empty implementation.
     */
    public void expire() {
        // do nothing
    }

    /**
     * Default implementation to always return true.
     */
    public boolean isValid() {
        return true;
    }
}
