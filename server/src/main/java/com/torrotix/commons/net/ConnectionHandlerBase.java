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
public abstract class ConnectionHandlerBase
implements ConnectionHandler {
    /*
    ---------------------------------------------------------------------------
                            CLASS VARIABLES
    ---------------------------------------------------------------------------
     */
    private static Logger                   log = Logger.getLogger(ConnectionHandlerBase.class);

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
    protected ConnectionHandlerBase(ThreadedServer threadedServer) {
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
        String origThreadName = Thread.currentThread().getName();

        try {
            // The pool thread is renamed to carry the client's address, so log lines written
            // during the connection can be traced to it. The name is restored in finally because
            // the same thread later serves other handlers.
            Thread.currentThread().setName(origThreadName + " " + socket.getRemoteSocketAddress());
            handleConnection(socket);
        }
        catch (IOException ioe) {
            // Resets, aborted clients and failed SSL handshakes are logged at debug; other I/O
            // failures are logged at error.
            NetUtils.logException(log, ioe);
        }
        finally { // no matter what happens, reset the thread's name and close the socket
            Thread.currentThread().setName(origThreadName);

            try {
                // The socket is closed here whatever handleConnection did, so subclasses need not
                // close it themselves.
                socket.close();
            }
            catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        // The handler goes back to the pool only after its socket is closed and the thread name
        // restored. The next checkout replaces the socket field.
        threadedServer.handlerPool.checkIn(this);
    }

    public void handleConnection(Socket socket)
    throws IOException {
        OutputStream out = socket.getOutputStream();
        InputStream in   = socket.getInputStream();

        try {
            handleConnection(in, out);
        }
        finally {
            // Each step has its own try, so a failure in one never skips the others.
            try { in.close(); } catch (IOException e) { /* do nothing */ }
            try { out.flush(); } catch (IOException e) { /* do nothing */ }
            try { out.close(); } catch (IOException e) { /* do nothing */ }
        }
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
