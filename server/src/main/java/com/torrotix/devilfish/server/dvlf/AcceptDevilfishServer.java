/*
 * Listens on a server socket and hands each accepted connection to a DelegatingConnectionHandler,
 * which routes it through the service registry. A constructor either builds the socket from a
 * factory, optionally demanding client certificates on SSL sockets, or takes a socket that is
 * already made. start wraps that socket in a ThreadedServer whose handler factory makes a new
 * delegating handler each time the server asks for one. shutdown, isShutdown and waitForShutdown
 * all act on that ThreadedServer, so start must have run before any of them is called.
 */
package com.torrotix.devilfish.server.dvlf;

import com.torrotix.commons.net.ConnectionHandler;
import com.torrotix.commons.net.ConnectionHandlerFactory;
import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

public class AcceptDevilfishServer 
implements  DevilfishServer {
    private static final Logger log = Logger.getLogger(AcceptDevilfishServer.class.getName());
    private ServerSocket serverSocket = null;
    /**
     * Null until start creates it, and the shutdown and status methods dereference it.
     */
    private ThreadedServer server = null;
    /**
     * Read by every handler the factory creates, so all handlers share this one registry.
     */
    protected ServiceRegistry registry = null;

    public AcceptDevilfishServer(
            ServerSocketFactory socketFactory,
            String host,
            int port,
            ServiceRegistry registry) 
    throws IOException {
        // Resolves the host name first, so an unknown host fails here with UnknownHostException,
        // which is an IOException.
        this(socketFactory, InetAddress.getByName(host), port, registry);
    }
    
    /**
     * Client authentication is only required when the factory creates SSL server sockets.
     */
    public AcceptDevilfishServer(
            ServerSocketFactory socketFactory,
            boolean requireClientAuth,
            InetAddress address,
            int port,
            ServiceRegistry registry) 
    throws IOException {
        this.registry = registry;
        // A backlog of 0 leaves the queue length to the socket implementation's default.
        this.serverSocket = socketFactory.createServerSocket(
                port,
                0,
                address);
        
        if (requireClientAuth && serverSocket instanceof SSLServerSocket) {
            ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
        }
    }

    /**
     * Same as the form taking requireClientAuth with that flag false, so an SSL socket keeps
     * whatever client-auth setting the factory gave it.
     */
    public AcceptDevilfishServer(
            ServerSocketFactory socketFactory,
            InetAddress address,
            int port,
            ServiceRegistry registry) 
    throws IOException {
        this.registry = registry;
        this.serverSocket = socketFactory.createServerSocket(
                port,
                0,
                address);
    }
    
    public AcceptDevilfishServer(
            ServerSocket serverSocket,
            ServiceRegistry registry) 
    throws IOException {
        // The socket is used exactly as given, and getInetAddress and getPort report whatever it
        // holds.
        this.serverSocket = serverSocket;
        this.registry = registry;
    }

    
    /* ----------------------------------------------------------------------
     * Impl for DevilfishServer
     */
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#start()
     */
    @Override
    public void start() 
    throws IOException {
        // Each call to start builds a fresh ThreadedServer around the same socket and replaces any
        // earlier one in this field.
        this.server = new ThreadedServer(serverSocket);
        this.server.setMaxThreadCount(-1);
        this.server.setConnectionHandlerFactory(
                new ConnectionHandlerFactory() {
            @Override
            public ConnectionHandler createNewConnectionHandler(
                    ThreadedServer server) {
                // The registry is read through the outer instance at the moment each handler is
                // made.
                return new DelegatingConnectionHandler(
                        server, AcceptDevilfishServer.this.registry);
            }
        });
        
        this.server.start();
        
        log.info("Devilfish Server started");
    }
    
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#shutdown()
     */
    @Override
    public void shutdown() {
        log.info("Shutting down Devilfish Server ...");
        this.server.shutdown();
    }
    
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#getInetAddress()
     */
    @Override
    public InetAddress getInetAddress() {
        // Reads the socket rather than the ThreadedServer, so this and getPort work even before
        // start.
        return this.serverSocket.getInetAddress();
    }
    
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#getPort()
     */
    @Override
    public int getPort() {
        return this.serverSocket.getLocalPort();
    }
    
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#isShutdown()
     */
    @Override
    public boolean isShutdown() {
        return this.server.isShutdownComplete();
    }
    
    /**
     * @see com.torrotix.devilfish.server.dvlf.DevilfishServer#waitForShutdown()
     */
    @Override
    public void waitForShutdown() 
    throws InterruptedException {
        this.server.waitForShutdown();
    }
}
