package com.torrotix.devilfish.client;

import com.torrotix.devilfish.services.socket.SocketService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class ServiceEndpointUtils {
    
    private static final Logger log = Logger
            .getLogger(ServiceEndpointUtils.class.getName());
    
    private static ServiceEndpointUtils instance = new ServiceEndpointUtils();
    
    public static ServiceEndpointUtils getInstance() {
        return instance;
    }
    
    /**
     * Creates a networked connection to a <code>ServiceEndpoint</code>.
     * 
     * @param endpoint ServiceEndpoint
     * @return Socket network connection to a <code>ServiceEndpoint</code>
     * @throws IOException if a connection cannot be established
     */
    public Socket getSocketConnection(DvlfServiceEndpoint endpoint)
    throws IOException {
        return getSocketConnection(null, endpoint, 0);
    }

    /**
     * Creates a networked connection to a <code>ServiceEndpoint</code>.
     * 
     * @param endpoint ServiceEndpoint
     * @return Socket network connection to a <code>ServiceEndpoint</code>
     * @throws IOException if a connection cannot be established
     */
    public Socket getSocketConnection(DvlfServiceEndpoint endpoint, int timeout)
    throws IOException {
        return getSocketConnection(null, endpoint, timeout);
    }

    /**
     * Creates a networked connection to a <code>ServiceEndpoint</code>.
     * 
     * @param endpoint ServiceEndpoint
     * @return Socket network connection to a <code>ServiceEndpoint</code>
     * @throws IOException if a connection cannot be established
     */
    public Socket getSocketConnection(SocketFactory socketFactory, DvlfServiceEndpoint endpoint)
    throws IOException {
        return getSocketConnection(socketFactory, endpoint, 0);
    }

    /**
     * Creates a networked connection to a <code>ServiceEndpoint</code>.
     * 
     * @param endpoint ServiceEndpoint
     * @return Socket network connection to a <code>ServiceEndpoint</code>
     * @throws IOException if a connection cannot be established
     */
    public Socket getSocketConnection(SocketFactory socketFactory, DvlfServiceEndpoint endpoint, int timeout)
    throws IOException {
        log.debug("Endpoint " + endpoint);
        
        Socket socket = null;
        
        if (endpoint != null) {
            String endpointId = endpoint.getEndpointId();
            InetAddress address = endpoint.getAddress();
            int port = endpoint.getPort();
            if (address != null && port > 0 && port < 65536) {
                for (int attempts = 1; attempts <= 2 && socket == null; attempts++) {
                    try {
                        if (socketFactory != null) {
                            socket = SocketService.getInstance().createSocket(endpointId, socketFactory, address, port);
                        }
                        else {
                            socket = SocketService.getInstance().createSocket(endpointId, address, port);
                        }
                    }
                    catch (IOException e) {
                        if (attempts >= 2) {
                            throw e;
                        }
                    }
                }
                
                if (socket != null) {
                    // Set the timeout
                    socket.setSoTimeout(timeout);
                }
            }
        }
        
        return socket;
    }
    
    /**
     * Closes a Socket connection.
     * @param socket <code>Socket</code> to close.
     */
    public void closeSocketConnection(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ioe) {
                // eaten
            }
        }
    }
    
    /**
     * Close an input stream.
     * @param input <code>InputStream</code>
     */
    public void closeInputStream(InputStream input) {
        if (input != null) {
            try {
                input.close();
            }
            catch (Exception e) {
                // eaten
            }
        }
    }
    
    /**
     * Close an output stream.
     * @param output <code>OutputStream</code>
     */
    public void closeOutputStream(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            }
            catch (Exception e) {
                // eaten
            }
        }
    }
    
}
