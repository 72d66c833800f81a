package com.torrotix.air.agentrelay.rest;

import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.torrotix.integration.origami.commons.util.ssl.SSLContextProtocolDetector;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * A convenience class for bringing up an embedded Jetty server for supporting
 * JAX-RS resources.
 */
public class RestServer {
    private final InetSocketAddress addr;
    private final String basePath;
    private final Application app;
    
    private KeyStore keyStore;
    private String certAlias;
    private String certPassword;
    private Server server;
    /**
     * Both flags only move from false to true, so a server starts at most once and stops at most
     * once.
     */
    private boolean started;
    private boolean stopped;
    private boolean daemon;
    private int maxThreads;
    private int acceptors;
    private int maxIdleTime;
    /**
     * Filters are added to the context in insertion order. FilterHolder keeps identity equality,
     * so adding the same filter twice registers it twice.
     */
    private LinkedHashSet<FilterHolder> filters;
    
    private static class FilterHolder {
        Class<? extends Filter> clazz;
        String pathMatcher;
        EnumSet<DispatcherType> dispatches;
        
        FilterHolder(Class<? extends Filter> clazz, String pathMatcher, 
                EnumSet<DispatcherType> dispatches) {
            this.clazz = clazz;
            this.pathMatcher = pathMatcher;
            this.dispatches = dispatches;
        }
    }
    
    /**
     * Creates a new REST server.
     * 
     * @param addr the address to bind to
     * @param basePath the base path for accessing the resources
     * @param app the JAX-RS application to serve
     */
    public RestServer(InetSocketAddress addr, String basePath, 
            Application app) {
        basePath = sanitize(basePath);
        
        this.addr = addr;
        this.basePath = basePath;
        this.app = app;
        this.daemon = true;
        this.filters = new LinkedHashSet<FilterHolder>();
    }
    
    /**
     * Sets the security details for the REST server, enabling SSL on the
     * server.
     * 
     * @param keyStore the key store to load the certificate from
     * @param certAlias the alias for the certificate in the key store 
     * @param certPassword the password for the certificate in the key store
     */
    public synchronized void setSecure(KeyStore keyStore, String certAlias, 
            String certPassword) {
        // Each setter refuses changes once start has been called, because the values are read only
        // there.
        if (started) {
            throw new IllegalStateException();
        }
        
        this.keyStore = keyStore;
        this.certAlias = certAlias;
        this.certPassword = certPassword;
    }

    /**
     * Sets whether the underlying server is using daemon threads.
     * 
     * @param daemon <code>true</code> if the threads will be used as daemons,
     * <code>false</code> otherwise.
     */
    public synchronized void setDaemon(boolean daemon) {
        if (started) {
            throw new IllegalStateException();
        }
        
        this.daemon = daemon;
    }
    
    /**
     * Sets the maximum number of threads in the thread pool for the server.
     * 
     * @param maxThreads the maximum number of threads
     */
    public synchronized void setMaxThreads(int maxThreads) {
        if (started) {
            throw new IllegalStateException();
        }
        
        this.maxThreads = maxThreads;
    }
    
    /**
     * Sets the number of acceptor threads in the configurator for the server.
     * 
     * @param acceptors the number of acceptors or <code>-1</code> for best 
     * guess
     */
    public synchronized void setAcceptors(int acceptors) {
        if (started) {
            throw new IllegalStateException();
        }
        
        this.acceptors = acceptors;
    }
    
    /**
     * Sets the maximum idle time for connections to this REST server.
     * 
     * @param maxIdleTime the maximum idle time (in milliseconds) before 
     * dropping the connection
     */
    public synchronized void setMaxIdleTime(int maxIdleTime) {
        if (started) {
            throw new IllegalStateException();
        }
        
        this.maxIdleTime = maxIdleTime;
    }
    
    /**
     * Adds a servlet filter for use with this REST server.
     * 
     * @param clazz the filter class
     * @param pathmatcher the path matcher for the filter
     * @param dispatches the dispatch types
     */
    public synchronized void addFilter(Class<? extends Filter> clazz, 
            String pathmatcher, EnumSet<DispatcherType> dispatches) {
        if (clazz == null) {
            // Dereferencing null throws NullPointerException, which rejects a null class now
            // rather than at start.
            clazz.getClass();
        }
        
        if (pathmatcher == null) {
            // A null matcher applies the filter to every path.
            pathmatcher = "/*";
        }
        
        if (dispatches == null) {
            // A null dispatch set is rejected the same way.
            dispatches.getClass();
        }
        
        filters.add(new FilterHolder(clazz, pathmatcher, dispatches));
    }
    
    /**
     * Starts the REST server.
     */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException();
        }
        // The flag is set before any setup, so a start that throws cannot be retried, and stop
        // becomes legal.
        started = true;
        
        int maxThreads = this.maxThreads;
        // Zero or negative means the default of 256.
        if (maxThreads <= 0) {
            maxThreads = 256;
        }
        
        int minThreads = 8;
        // The minimum of 8 is clamped to the maximum. For example, maxThreads 4 gives min and max
        // of 4.
        if (minThreads > maxThreads) {
            minThreads = maxThreads;
        }

        // create the thread pool for the server
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setDaemon(daemon);
        pool.setMinThreads(minThreads);
        pool.setMaxThreads(maxThreads);

        // create the server
        server = new Server(pool);
        
        // configure the connector
        int acceptors = this.acceptors;
        // This gives about one acceptor per four processors, never fewer than one. 1 CPU gives 1,
        // 8 give 2 and 16 give 4.
        if (acceptors <= 0) {
            acceptors = 
                    Math.max(1, (Runtime.getRuntime().availableProcessors() 
                    + 3) / 4);
        }

        // set timeout
        int maxIdleTime = this.maxIdleTime;
        if (maxIdleTime <= 0) {
            // 200000 ms, which is 200 seconds.
            maxIdleTime = 200000;
        }

        ServerConnector connector;
        if (keyStore != null) {
            // create SSL connector
            HttpConfiguration httpsConfig = new HttpConfiguration();
            // This marks requests that arrived over SSL as secure, which the confidential
            // constraint below relies on.
            httpsConfig.addCustomizer(new SecureRequestCustomizer());
            try {
                // A missing alias fails here, with the alias in the message.
                if (!keyStore.containsAlias(certAlias)) {
                    throw new RuntimeException(String.format("Certificate "
                            + "with alias '%s' not found in keystore.", 
                            certAlias));
                }
            }
            catch (KeyStoreException e) {
                throw new RuntimeException("Unable to check keystore for "
                        + "presence of SSL certificate.", e);
            }
            
            SslContextFactory cf = new SslContextFactory();
            cf.setKeyStore(keyStore);
            cf.setCertAlias(certAlias);
            cf.setKeyManagerPassword(certPassword);
            
            // include the protocols reported by the protocol detector
            cf.setIncludeProtocols(
                    SSLContextProtocolDetector.getPossibleSslContextProtocols());
            
            // include appropriate cipher suites
            cf.setIncludeCipherSuites(
                    SSLContextProtocolDetector.getSuggestedCipherSuites());
            
            // build the connection factory
            SslConnectionFactory sslContextFactory = 
                    new SslConnectionFactory(cf, 
                    HttpVersion.HTTP_1_1.asString());
            
            // The SSL factory is listed first, so it is the entry protocol. It decrypts and hands
            // the stream to the HTTP/1.1 factory named above. The value -1 leaves the selector
            // count to Jetty.
            connector = new ServerConnector(server, acceptors, -1, 
                    new ConnectionFactory[] {
                        sslContextFactory, 
                        new HttpConnectionFactory(httpsConfig)
                    });
        }
        else {
            // create HTTP connector
            connector = new ServerConnector(server, acceptors, -1, 
                    new ConnectionFactory[] { new HttpConnectionFactory() });
        }
        
        connector.setHost(addr.getHostName());
        connector.setPort(addr.getPort());
        connector.setIdleTimeout(maxIdleTime);
        
        // create servlet to handle JAX-RS application
        ServletContainer jersey = new ServletContainer(app);
        ServletHolder sh = new ServletHolder(jersey);
        
        // create the servlet context
        ServletContextHandler context = 
                new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(sh, "/" + basePath + "/*");
        
        if (keyStore != null) {
            Constraint ct = new Constraint();
            // Every path requires a confidential transport. This branch creates only the SSL
            // connector, so every request arrives over SSL.
            ct.setDataConstraint(Constraint.DC_CONFIDENTIAL);
            ct.setName("ssl");
    
            ConstraintMapping cm = new ConstraintMapping();
            cm.setConstraint(ct);
            cm.setPathSpec("/*");
    
            ConstraintSecurityHandler handler = 
                    new ConstraintSecurityHandler();
            handler.addConstraintMapping(cm);
    
            context.setSecurityHandler(handler);
        }
        
        for (FilterHolder fh : filters) {
            // Filters are registered after the security handler is set, in the order they were
            // added.
            context.addFilter(fh.clazz, fh.pathMatcher, fh.dispatches);
        }
        
        server.addConnector(connector);
        server.setHandler(context);
        
        // start the server
        try {
            server.start();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Stops the REST server.
     */
    public synchronized void stop() {
        // Stopping before start is an error. A repeated stop does nothing.
        if (!started) {
            throw new IllegalStateException();
        }
        
        if (!stopped) {
            // The flag is set first, so a stop that throws is not attempted again.
            stopped = true;
            
            try {
                server.stop();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Returns an already clean path unchanged. Otherwise it drops leading and trailing separators
     * and collapses each run of '/' or '\' into one '/'. For example, "//api\v1/" becomes
     * "api/v1".
     */
    private String sanitize(String path) {
        if (isSanitized(path)) {
            return path;
        }
        
        // remove unnecessary separators
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        
        int i = 0;
        while (i < len) {
            char c = path.charAt(i);
            if (c == '/' || c == '\\') {
                int j = skipSlashes(path, i);
                // A run at the start (i == 0) or one reaching the end (j == len) is dropped. Any
                // other run becomes one '/'.
                if (i > 0 && j < len) {
                    sb.append('/');
                }
                i = j;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        
        path = sb.toString();
        
        // ensure empty path is not generated
        if (path.length() == 0) {
            // Only a path made entirely of separators gets here, for example "/" or "\\".
            throw new IllegalArgumentException("invalid path");
        }
        
        return path;
    }
    
    /**
     * True only for a non-empty path with no backslash, no leading or trailing '/' and no "//".
     * Null or empty input throws instead of returning.
     */
    private boolean isSanitized(String path) {
        if (path == null) {
            throw new IllegalArgumentException("invalid path");
        }
        
        int end = path.length() - 1;
        boolean sawSlash = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\') {
                return false;
            }
            else if (c != '/') {
                sawSlash = false;
            }
            else if (c == '/') {
                if (sawSlash) {
                    return false;
                }
                
                // A slash at either end must be stripped.
                if (i == 0 || i == end) {
                    return false;
                }
                
                sawSlash = true;
            }
        }
        
        // ensure empty path is not generated
        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }
        
        return true;
    }
    
    /**
     * Returns the index of the first non-separator at or after i, or the length if there is none.
     */
    private int skipSlashes(String path, int i) {
        while (i < path.length()) {
            char c = path.charAt(i);
            if (c == '/' || c == '\\') {
                i++;
            }
            else {
                return i;
            }
        }
        
        return i;
    }
}
