package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import junit.framework.TestCase;

/**
 * Test the threaded server implementation. 
 *
 */
@SuppressWarnings("nls")
public class ThreadedServerTestCase extends TestCase {
    
    /**
     * IPv4 loop back address. 
     */
    private static final InetAddress IPv4Loopback;
    static {
        // getByAddress throws UnknownHostException only for an illegal array length, so with four
        // bytes the catch is not expected to run. A static initializer cannot throw a checked
        // exception, so it is wrapped.
        final byte[] addr = new byte[4];
        addr[0] = 127;
        addr[1] = 0;
        addr[2] = 0;
        addr[3] = 1;
        try {
            IPv4Loopback = InetAddress.getByAddress(addr);
        }
        catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Main method. 
     * @param args Args. 
     */
    public static void main(String[] args) {
        
    }
    
    /**
     * Set up this test case. 
     * @throws Exception If there is an error. 
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
    
    /**
     * Tear down this test case. 
     * @throws Exception If there is an error. 
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    /**
     * Test multiple server restarts. 
     * @throws Exception If there is an error. 
     */
    public void testMultipleServerRestarts() throws Exception {
        // Every pass reuses port 1234, so later passes depend on the bind retry in testEchoServer.
        for (int i = 0; i < 5; i++) {
            System.out.println("attempting iteration " + i);
            // kick off the echo server
            testEchoServer();
        }
    }
    
    /**
     * Test the echo server. 
     * @throws Exception If there is an error. 
     */
    public void testEchoServer() throws Exception {
        // kick off the echo server, retrying while the port is still bound
        EchoServer server = null;
        for (int i = 0; i < 5; i++) {
            boolean bound = false;
            try {
                server = new EchoServer(IPv4Loopback, 1234);
                server.start();
                bound = true;
            }
            catch (BindException e) {
                // There are up to five attempts with 3 s between them, about 12 s in all. The last
                // BindException is rethrown.
                if (i < 4) {
                    Thread.sleep(3000);
                    continue;
                }
                throw e;
            }
            if (bound) {
                break;
            }
        }
        
        Socket socket = null;
        socket = new Socket(IPv4Loopback, 1234);
        OutputStream out = null;
        InputStream in = null;
        try {
            out = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(out);
            
            in = socket.getInputStream();
            
            writer.print("hello");
            System.out.println("wrote: hello");
            writer.flush();
            
            byte[] buf = new byte[256];
            int length = 0;
            // read blocks until data arrives or the stream ends, so this loop finishes only when
            // the server closes the connection.
            while ((length = in.read(buf)) > 0) {
                System.out.println("server echoed: " + new String(buf, 0, length));
            }
        }
        finally {
            if (out != null) {
                try {
                    // Closing a socket's output stream also closes the socket.
                    out.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
            // server is non-null here, because the loop either breaks after start or throws.
            server.shutdown();
        }
        
    }
}
