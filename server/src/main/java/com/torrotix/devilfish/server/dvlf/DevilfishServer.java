package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The devilfish server controls the process of accepting sockets and
 * establishing the services.
 */
public interface DevilfishServer {
    
    /**
     * Starts the server in a background thread and returns immediately.
     */
    public void start() throws IOException;
    
    /**
     * Shuts down the server.
     */
    public void shutdown();
    
    /**
     * Gets the inet address the server is bound to.
     */
    public InetAddress getInetAddress();
    
    /**
     * Gets the port that the server is running on.
     */
    public int getPort();

    /**
     * Gets whether the server is shutdown.
     */
    public boolean isShutdown();
    
    /**
     * Waits for the server shutdown to be complete.
     */
    public void waitForShutdown() throws InterruptedException;
}
