package com.torrotix.commons.net;

import com.torrotix.integration.origami.commons.util.ObjectPool;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.integration.origami.commons.util.concurrent.PoolExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>Class to be used as the basis for an server-based application.
 * The server will listen on the specified bindAddr and port and will utilize
 * a pool of threads to perform the necessary actions.  The limiting factors
 * to the pool of threads are the minimum and maximum thread values.  These
 * values can be set using the minThreadCount and maxThreadCount to specify
 * the minimum and maximum number of threads to be used within the pool.</p>
 *
 * <p>The two main methods to control the ThreadedServer are the start()/shutdown()
 * methods.  These are basic methods that control the state of the server.</p>
 *
 * <p>The ThreadedServer can be finalize()-ed to initiate a shutdown().</p>
 *
 * <p>In order to process input/output from the client, the ThreadedServer has
 * to be extended so that the createNewConnectionHandler() method can be
 * implemented accordingly, or be given a ConnectionHandlerFactory.</p>
 */
public class ThreadedServer {
    /*
    ---------------------------------------------------------------------------
                            CLASS VARIABLES
    ---------------------------------------------------------------------------
     */
    private static Logger               log = Logger.getLogger(ThreadedServer.class.getName());

    private static final String className = ThreadedServer.class.getName();
    private static final int    MIN_THREAD_COUNT_DEFAULT = 1;
    /**
     * Read once at class load from system properties named after this class, e.g.
     * com.torrotix.commons.net.ThreadedServer.MIN_THREAD_COUNT. These values only seed the
     * per-instance fields below.
     */
    private static final int    MIN_THREAD_COUNT = Integer.getInteger(className + ".MIN_THREAD_COUNT", MIN_THREAD_COUNT_DEFAULT);
    private static final int    MAX_THREAD_COUNT_DEFAULT = 5;
    private static final int    MAX_THREAD_COUNT = Integer.getInteger(className + ".MAX_THREAD_COUNT", MAX_THREAD_COUNT_DEFAULT);
    private static final int    CLEAN_UP_INTERVAL_DEFAULT = 300; // seconds
    /**
     * Seconds for the thread pool. The same value is also passed to the handler pool as both its
     * clean-up interval and its expiration time.
     */
    private static final int    CLEAN_UP_INTERVAL = Integer.getInteger(className + ".CLEAN_UP_INTERVAL", CLEAN_UP_INTERVAL_DEFAULT);

    /*
    ---------------------------------------------------------------------------
                            INSTANCE VARIABLES
    ---------------------------------------------------------------------------
     */
    protected PoolExecutor                      threadPool = null;
    protected HandlerPool                       handlerPool = null;
    protected Listener                          listener = null;
    protected ServerSocket                      serverSocket = null;
    protected Thread                            listenerThread = null;

    protected InetAddress                       bindAddr = null;
    protected int                               port = 0;

    protected ConnectionHandlerFactory          connHandlerFactory = null;
    protected int                               cleanUpInterval = CLEAN_UP_INTERVAL;
    protected int                               minThreadCount = MIN_THREAD_COUNT;
    protected int                               maxThreadCount = MAX_THREAD_COUNT;

    protected boolean                           shuttingdown = false;
    protected boolean                           shutdown = false;
    protected boolean                           isRunning = false;

    protected boolean                           closeSocketsWhenDone = true;

    /*
    ---------------------------------------------------------------------------
                            CONSTRUCTORS
    ---------------------------------------------------------------------------
     */
    /**
     * Constructor creates a ThreadedServer that will be used on a single
     * server socket.
     */
    public ThreadedServer() {
        // Leaves the factory null. A subclass must override createNewConnectionHandler or a
        // factory must be set; otherwise handler creation throws IllegalStateException.
        this((ServerSocket) null);
    }

    public ThreadedServer(ConnectionHandlerFactory connHandlerFactory) {
        this.connHandlerFactory = connHandlerFactory;
    }

    /**
     * Constructor creates a ThreadedServer that will be used on a single
     * server socket.
     */
    public ThreadedServer(InetAddress bindAddr, int port) {
        this(null, bindAddr, port);
    }

    /**
     * Constructor creates a ThreadedServer that will be used on a single
     * server socket.
     */
    public ThreadedServer(ServerSocket serverSocket) {
        this(null, serverSocket);
    }

    /**
     * Constructor creates a ThreadedServer that will be used on a single
     * server socket.
     */
    public ThreadedServer(ConnectionHandlerFactory connHandlerFactory, InetAddress bindAddr, int port) {
        this.connHandlerFactory = connHandlerFactory;
        this.bindAddr = bindAddr;
        this.port = port;
    }

    /**
     * Constructor creates a ThreadedServer that will be used on a single
     * server socket.
     */
    public ThreadedServer(ConnectionHandlerFactory connHandlerFactory, ServerSocket serverSocket) {
        this.connHandlerFactory = connHandlerFactory;
        this.serverSocket = serverSocket;
    }

    /*
    ---------------------------------------------------------------------------
                            INSTANCE GET/SET METHODS
    ---------------------------------------------------------------------------
     */
    /**
     * <p>Sets the server socket for this ThreadedServer to listen
     * to.</p>
     *
     * <p>Note: If this is set, the host and port will be determined
     * from this.</p>
     */
    public void setServerSocket(ServerSocket serverSocket) {
        if (isRunning) {
            throw new IllegalStateException("Can not change this parameter when the server is running.");
        }

        this.serverSocket = serverSocket;
        // The address and port are taken from the given socket; a null socket fails here with a
        // NullPointerException.
        this.bindAddr = serverSocket.getInetAddress();
        this.port = serverSocket.getLocalPort();
    }

    /**
     * <p>Sets the InetAddress that will be used when instantiating a server
     * socket for this ThreadedServer to listen to.</p>
     *
     * <p>Note: any ServerSocket currently being used will be reset
     * internally.</p>
     */
    public void setInetAddress(InetAddress bindAddr, int port) {
        if (isRunning) {
            throw new IllegalStateException("Can not change this parameter when the server is running.");
        }

        this.bindAddr = bindAddr;
        this.port = port;
        // Cleared so that start() binds a fresh socket to this address and port.
        this.serverSocket = null;
    }

    /**
     * Gets the InetAddress that is being used by this ThreadedServer.  If
     * no InetAddress is being used, then null is returned.
     */
    public InetAddress getInetAddress() {
        if (serverSocket != null) {
            return serverSocket.getInetAddress();
        }

        return bindAddr;
    }

    /**
     * Gets the port that is being used by this ThreadedServer.  If
     * no port is set, then 0 is returned.
     */
    public int getPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }

        return port;
    }

    /**
     * Set the minimum thread count that will be used.
     * @param minThreadCount The minimum number of server threads.
     * @throws IllegalStateException Thrown if this attribute is being changed when the server is in a running state.
     */
    public void setMinThreadCount(int minThreadCount) {
        // The setters are guarded only by isRunning. The counts are read in start(), so changes
        // take effect at the next start.
        if (isRunning) {
            throw new IllegalStateException("Con not change this parameter when the server is running.");
        }

        this.minThreadCount = minThreadCount;
    }

    /**
     * Get the minimum thread count used for the server.
     */
    public int getMinThreadCount() {
        return minThreadCount;
    }

    /**
     * Set the maximum thread count that will be used.
     * @param maxThreadCount The maximum number of server threads.
     * @throws IllegalStateException Thrown if this attribute is being changed when the server is in a running state.
     */
    public void setMaxThreadCount(int maxThreadCount) {
        if (isRunning) {
            throw new IllegalStateException("Con not change this parameter when the server is running.");
        }

        this.maxThreadCount = maxThreadCount;
    }

    /**
     * Get the maximum thread count used for the server.
     */
    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * Sets the ConnectionHandlerFactory used to on the server.
     * @param connHandlerFactory The factory used to create connection handlers.
     * @throws IllegalStateException Thrown if this attribute is being changed when the server is in a running state.
     */
    public void setConnectionHandlerFactory(ConnectionHandlerFactory connHandlerFactory) {
        if (isRunning) {
            throw new IllegalStateException("Con not change this parameter when the server is running.");
        }

        this.connHandlerFactory = connHandlerFactory;
    }

    /**
     * Get the ConnectionHandlerFactory used in the server.
     */
    public ConnectionHandlerFactory getConnectionHandlerFactory() {
        return connHandlerFactory;
    }

    /*
    ---------------------------------------------------------------------------
                            INSTANCE METHODS
    ---------------------------------------------------------------------------
     */
    /**
     * Starts listening on the given port for incoming connections.
     * @throws IOException Thrown if there was a problem binding the server socket.
     */
    public synchronized void start()
    throws IOException {
        if (isRunning) { throw new IllegalStateException("ThreadedServer is already running."); }
        if ((serverSocket == null) || serverSocket.isClosed()) {
            if (bindAddr == null) { throw new IllegalStateException("Bind Address is null."); }

            // create a server socket
            this.serverSocket = new ServerSocket();
            // Must be set before bind to take effect. It lets a restarted server rebind a port
            // still in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            // A backlog of 0 leaves the queue length to the implementation default.
            serverSocket.bind(new InetSocketAddress(bindAddr, port), 0);
        }

        // create the thread pool
        String threadPoolName = serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort();
        int maxThreadPool;
        // Zero or negative means unbounded. MAX_VALUE is kept as is so the + 1 below cannot wrap
        // negative. With the defaults of 1 and 5, the thread pool runs between 2 and 6 threads.
        if ((maxThreadCount <= 0) || (maxThreadCount == Integer.MAX_VALUE)) {
            maxThreadPool = Integer.MAX_VALUE;
        }
        else {
            maxThreadPool = maxThreadCount + 1;
        }

        int minThreadPool;
        // A negative minimum maps to MAX_VALUE, and MAX_VALUE is kept as is so the + 1 cannot
        // overflow.
        if ((minThreadCount < 0) || (minThreadCount == Integer.MAX_VALUE)) {
            minThreadPool = Integer.MAX_VALUE;
        }
        else {
            minThreadPool = minThreadCount + 1;
        }

        // Pool threads are daemons, so they never keep the JVM alive by themselves.
        NamedThreadFactory threadFactory = new NamedThreadFactory(threadPoolName, NamedThreadFactory.ThreadMode.DAEMON);
        this.threadPool = new PoolExecutor(minThreadPool, maxThreadPool, cleanUpInterval, TimeUnit.SECONDS, threadFactory);
        log.debug("ThreadPool created.");

        // create the handler pool
        this.handlerPool = new HandlerPool(minThreadCount, maxThreadCount, cleanUpInterval, cleanUpInterval);
        this.handlerPool.start();
        log.debug("ConnectionHandlerFactory initialized.");

        // create the listener thread
        this.listener = new Listener();
        log.debug("Listener created.");

        String listenerThreadName = null;

        // A server built from a ServerSocket has no bindAddr unless setServerSocket set one, so
        // the thread name shows * instead.
        if (bindAddr == null) {
            listenerThreadName = "*:" + port;
        }
        else {
            listenerThreadName = bindAddr + ":" + port;
        }

        // and begin listening to the application
        this.listenerThread = new Thread(listener, listenerThreadName);
        // The listener calls the synchronized isShutdown(), so it waits until this method returns
        // and releases the lock. By then the flags below are set.
        listenerThread.start();
        log.debug("Listener started.");

        shuttingdown = false;
        shutdown = false;
        isRunning = true;
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Stops listening to incoming client connections.
     */
    public synchronized void shutdown() {
        log.debug("ThreadedServer shutting down");
        // Set before the socket is closed, so when accept() throws, the listener sees the flag and
        // leaves its loop without logging an error.
        shuttingdown = true;
        isRunning = false;

        if (threadPool != null) { threadPool.shutdown(); }
        if (handlerPool != null) { handlerPool.shutdown(); }

        // Closing the server socket is what unblocks accept(). It comes last so the flag is
        // already set.
        if (listener != null) { listener.shutdown(); }
    }

    public void waitForShutdown()
    throws InterruptedException {
        // Returns once the listener loop has ended after shutdown() closed the server socket.
        listenerThread.join();
    }

    /**
     * Determines if this ThreadedServer has been shutdown.
     * @return True, if the server is shutdown; false, otherwise.
     */
    public synchronized boolean isShutdown() {
        // True as soon as shutdown() has been called, even while the listener is still ending.
        return shuttingdown;
    }

    /**
     * Determines if this ThreadedServer has been shutdown.
     * @return True, if the server has been shutdown; false, otherwise.
     */
    public synchronized boolean isShutdownComplete() {
        return shutdown;
    }

    /**
     * Class finalize()
     */
    protected void finalize()
    throws Throwable {
        // Called by the garbage collector, so an unreferenced server still shuts down.
        shutdown();
    }

    /**
     * Creates a new connection handler.  The default implementation delegates
     * to the ConnectionHandlerFactory and throws an IllegalStateException if
     * none is set.
     */
    protected ConnectionHandler createNewConnectionHandler() {
        if (connHandlerFactory != null) {
            return connHandlerFactory.createNewConnectionHandler(this);
        }

        throw new IllegalStateException("ConnectionHandlerFactory is null.");
    }

    public boolean isCloseSocketsWhenDone() {
        return closeSocketsWhenDone;
    }

    public void setCloseSocketsWhenDone(boolean closeSocketsWhenDone) {
        this.closeSocketsWhenDone = closeSocketsWhenDone;
    }

    /*
    ---------------------------------------------------------------------------
                            INNER CLASSES
    ---------------------------------------------------------------------------
     */
    /**
     * Accepts incoming connections and hands them to the thread pool.
     */
    private class Listener
    implements Runnable {
        /**
         * Constructor
         */
        private Listener()
        throws IOException {
            super();
        }

        /**
         * Executes the run()
         */
        public void run() {
            ConnectionHandler handler = null;
            Socket socket = null;

            while (!isShutdown()) {
                try {
                    // Blocks until a client connects or the server socket is closed.
                    socket = serverSocket.accept();
                    log.debug("Accepted connection from " + socket.getInetAddress());

                    // The pooled handler gets the socket here and checks itself back into the pool
                    // when its run() finishes.
                    handler = handlerPool.getHandler(socket);
                    threadPool.execute(handler);
                    socket = null;
                }
                catch (IOException ioe) {
                    // An IOException after shutdown is the expected result of closing the socket
                    // under accept(), so it is not logged.
                    if (!isShutdown()) {
                        log.error(ioe.getMessage(), ioe);
                    }
                }
                catch (Throwable t) {
                    // Any other failure is logged and the loop keeps accepting.
                    log.error(t.getMessage(), t);
                }
                finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        }
                        catch (IOException e) {
                            log.debug("Client socket NOT closed: " + e.getMessage());
                        }
                        socket = null;
                    }
                }
            }

            synchronized (ThreadedServer.this) {
                ThreadedServer.this.shutdown = true;
            }
        }

        /**
         * Shutdown the Listener
         */
        public void shutdown() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    log.debug("ThreadedServer socket closed.");
                }
                catch (IOException ioe) {
                    log.error("ThreadedServer socket NOT closed: " + ioe.getMessage());
                }
            }
        }
    }

    protected class HandlerPool
    extends ObjectPool {
        /**
         * Constructor.
         */
        protected HandlerPool(int minObjCount, int maxObjCount, int cleanUpInterval, int expirationTime) {
            super(minObjCount, maxObjCount, cleanUpInterval, expirationTime);
        }

        /**
         * Gets a ConnectionHandler to be used.
         */
        ConnectionHandler getHandler(Socket socket) {
            ConnectionHandler handler = (ConnectionHandler) checkOut();
            handler.setSocket(socket);

            return handler;
        }

        /**
         * Creates a new ConnectionHandler instance.
         */
        protected final Object getNewInstance() {
            log.debug("HandlerPool getNewInstance()");
            // Handlers come from the overridable factory method, so subclasses such as EchoServer
            // supply their own type.
            return createNewConnectionHandler();
        }

        /**
         * Prepares a ConnectionHandler for removal.
         */
        protected final void expire(Object o)
        throws Exception {
            ConnectionHandler handler = (ConnectionHandler) o;
            // Lets a handler release its own resources when the pool drops it; the base handlers
            // do nothing here.
            handler.expire();
        }

        /**
         * Determines if a ConnectionHandler is valid.
         */
        protected final boolean isObjectValid(Object o)
        throws Exception {
            ConnectionHandler handler = (ConnectionHandler) o;
            return handler.isValid();
        }
    }
}
