package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executed to start workers.
 */
@SuppressWarnings("deprecation")
public final class WorkerImplLauncher
    implements MonitorPort {
    /**
     * Get running instance of the launcher.
     */
    public static final WorkerImplLauncher getInstance() {
        if (instance == null) {
            throw new NullPointerException("Launcher does not exist!");
        }
        return instance;
    }

    private static WorkerImplLauncher instance;

    /**
     * Flag indicating that debug output is enabled.
     */
    private static final boolean DEBUG = Boolean.getBoolean("com.torrotix.air.mw.common.WorkerLauncher.debug");

    /**
     * Stream to report errors.
     */
    private static final PrintStream err = System.err;

    /**
     * Executes the worker class identified by className and connects to the monitor identified by the required system
     * properties.
     *
     * @param args passed to launcher, must be formatted as follows:
     * <ol>
     * <li>path to XML class path configuration file
     * <li>shutdown delay in milliseconds
     * <li>worker class name, implementing {@link com.torrotix.air.mw.worker.Worker Worker}
     * <li>... worker parameters (any remaining arguments)
     * </ol>
     */
    public static void main(String[] args) {
        // Parse arguments
        if (args.length < 3) {
            terminate("Too few arguments");
            // terminate never returns, because it calls System.exit. The throw tells the compiler
            // this branch ends here.
            throw new AssertionError();
        }
        String classPathConfigPath = args[0];
        long shutdownDelay = Long.parseLong(args[1]);
        String className = args[2];
        // This is a view of args. It is empty when exactly three arguments are given.
        List<String> arguments = Arrays.asList(args).subList(3, args.length);
        
        // Initialize classloader
        ClassLoader classLoader = newClassLoader(classPathConfigPath);
        Worker worker = newWorker(className, classLoader);
        worker.setArguments(arguments);
        
        // Connect to monitor
        Socket monitorSocket = connectToMonitor();
        
        // Execute
        WorkerImplLauncher process = new WorkerImplLauncher(worker, classLoader, shutdownDelay, monitorSocket);
        // This is set before the worker thread starts, so the worker can call getInstance from its
        // first line.
        instance = process;
        process.execute();
    }

    private static ClassLoader newClassLoader(String classPathConfigPath) {
        File classPathConfig = new File(classPathConfigPath);
        ClassPathConfig config;
        try {
            config = new ClassPathConfig(classPathConfig);
        }
        catch (IOException e) {
            terminate("Unable to initialize class loader: ", e);
            throw new AssertionError();
        }
        return new LauncherClassLoader(config);
    }

    private static Worker newWorker(String className, ClassLoader classLoader) {
        try {
            Class<?> workerClass = classLoader.loadClass(className);
            // Checked before newInstance, so a wrong class gets a clear message instead of a
            // ClassCastException.
            if (Worker.class.isAssignableFrom(workerClass)) {
                Worker result = (Worker) workerClass.newInstance();
                return result;
            }
            else {
                terminate("Worker class (" + className + ") is not an instance of Worker");
                throw new AssertionError();
            }
        }
        catch (ClassNotFoundException e) {
            terminate("Worker class (" + className + ") could not be loaded: ", e);
            throw new AssertionError();
        }
        catch (InstantiationException e) {
            terminate("Worker class (" + className + ") could not be instantiated: ", e);
            throw new AssertionError();
        }
        catch (IllegalAccessException e) {
            terminate("Worker class (" + className + ") nullary constructor in accessible: ", e);
            throw new AssertionError();
        }
    }

    /**
     * Get the socket used to communicate with the monitor.
     */
    private static Socket connectToMonitor() {
        try {
            // The port must come from the system property. The default 0 and anything outside
            // 1..65535 are rejected.
            int port = Integer.getInteger("com.torrotix.air.mw.common.Monitor.port", 0);
            if (port <= 0 || port > 65535) {
                throw new IOException("Invalid port: " + port);
            }
            // A null host name resolves to the loopback address, so the monitor is always reached
            // on the local machine.
            InetAddress loopback = InetAddress.getByName(null);
            return new Socket(loopback, port);
        }
        catch (IOException e) {
            terminate("Connection to monitor failed: ", e);
            throw new AssertionError();
        }
    }

    /**
     * Terminate due to a fatal error.
     */
    private static void terminate(String msg) {
        terminate(msg, null);
    }

    /**
     * Terminate due to a fatal error.
     */
    private static void terminate(String msg, Exception e) {
        // Locking err keeps the parts of this message from mixing with debug output from other
        // threads.
        synchronized (err) {
            err.print("ERROR: ");
            err.print(msg);
            if (e != null) {
                // The exception message follows msg directly, so callers end msg with ": ".
                err.print(e.getMessage());
            }
            err.println();
        }
        terminate();
    }

    /**
     * Terminate due to a fatal error.
     */
    private static void terminate() {
        System.exit(ShutdownReason.FATAL_ERROR.getCode());
    }

    /**
     * All shutdown handlers listening for shutdown callbacks for this worker.
     */
    private final List<ShutdownHook> shutdownHandlers = Collections.synchronizedList(new LinkedList<ShutdownHook>());

    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();

    /**
     * Quiet shutdown period, to allow handlers to clean up resources.
     */
    private final long shutdownDelay;

    /**
     * Main execution thread.
     */
    private final Thread mainThread;

    /**
     * Shutdown listener thread; terminates when the monitor socket is closed.
     */
    private final Thread shutdownListenerThread;

    /**
     * Socket used to communicate with the monitor.
     */
    private final Socket monitorSocket;

    private ShutdownReason shutdownReason = ShutdownReason.ABNORMAL_SHUTDOWN;

    private WorkerImplLauncher(Worker worker, ClassLoader classLoader, long shutdownDelay, Socket monitorSocket) {
        if (worker == null) {
            throw new NullPointerException("worker");
        }
        if (classLoader == null) {
            throw new NullPointerException("classLoader");
        }
        if (monitorSocket == null) {
            throw new NullPointerException("monitorSocket");
        }

        this.shutdownDelay = shutdownDelay;
        this.monitorSocket = monitorSocket;

        ThreadGroup threadGroup = new WorkerThreadGroup();

        // Shutdown hook (returning from main)
        Runtime runtime = Runtime.getRuntime();
        // Runs onShutdown on every normal JVM exit, including the System.exit in executeShutdown,
        // but not after halt.
        runtime.addShutdownHook(new Thread(threadGroup, "WorkerShutdownHook") {
            @Override
            public void run() {
                debug("Shutdown callback starting");
                onShutdown();
                debug("Shutdown callback complete");
            }
        });

        // Shutdown listener (monitor is sitting remotely)
        shutdownListenerThread = new Thread(threadGroup, "WorkerShutdownListener") {
            @Override
            public void run() {
                listenForShutdownRequest();
            }
        };
        shutdownListenerThread.setDaemon(true);

        // The worker runs as the Runnable of this thread. Its context class loader is the launcher
        // loader, so lookups through the context loader see the configured class path.
        mainThread = new Thread(threadGroup, worker, "WorkerMain");
        mainThread.setContextClassLoader(classLoader);
    }

    @Override
    public void addShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }
        // Hooks added after shutdown has begun are dropped without notice.
        if (!isShutdownInProgress()) {
            shutdownHandlers.add(hook);
        }
    }

    @Override
    public void removeShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }
        shutdownHandlers.remove(hook);
    }

    @Override
    public void shutdown() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_SHUTDOWN);
    }

    @Override
    public void upgrade() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_UPGRADE);
    }

    @Override
    public void restart() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_RESTART);
    }

    /**
     * Cause the worker to immediately shutdown. This is a last resort since the worker will have no time to shut down
     * cleanly. This method immediately terminates the JVM.
     */
    public void fatalError() {
        executeShutdown(ShutdownReason.FATAL_ERROR);
        // Reached only when a shutdown was already running, since a first executeShutdown call
        // ends in System.exit. The halt then cuts off any hooks still running.
        Runtime.getRuntime().halt(ShutdownReason.FATAL_ERROR.getCode());
    }

    /**
     * Whether shutdown has been initiated or in progress. Once shutdown is initiated, it cannot be undone or re-run.
     */
    private boolean isShutdownInProgress() {
        return shutdownInProgress.get();
    }

    /**
     * Set shutdown as initiated
     */
    private boolean getAndSetShutdownInProgress() {
        return shutdownInProgress.getAndSet(true);
    }

    private void execute() {
        shutdownListenerThread.start();
        debug("Starting main thread");
        mainThread.start();
        try {
            mainThread.join();
        }
        catch (InterruptedException swallow) {
        }
        debug("Main thread completed");
        // The launcher thread never returns once the worker's run() ends. The process ends only
        // through exit or halt calls, such as a shutdown request, a monitor disconnect or a fatal
        // error.
        while (true) {
            try {
                synchronized (this) {
                    wait();
                }
            }
            catch (InterruptedException swallow) {
            }
        }
    }

    private void executeShutdown(ShutdownReason reason) {
        // Only the first caller sets the reason and calls System.exit. Later calls return at once,
        // so shutdown never starts twice and the reason the hook reads is never overwritten.
        boolean continueShutdown = !getAndSetShutdownInProgress();
        if (continueShutdown) {
            // This must be set before System.exit, because the JVM shutdown hook reads
            // shutdownReason in onShutdown. If the JVM exits any other way, the default
            // ABNORMAL_SHUTDOWN is reported.
            shutdownReason = reason;
            debug("Exiting with reason " + reason + " (code " + reason.getCode() + ")");
            System.exit(reason.getCode());
        }
    }

    /**
     * Shutdown callback, outside direct callback control
     */
    private void onShutdown() {
        // Force shutdown in case of main thread has shutdown.
        getAndSetShutdownInProgress();

        // The timer starts before any hook runs, so a hook that blocks cannot hold it back.
        WorkerShutdownTimer shutdownTimer = new WorkerShutdownTimer(shutdownDelay, shutdownReason);
        shutdownTimer.start();

        // Walk shutdown handlers in revers order
        synchronized (shutdownHandlers) {
            debug("Executing shutdown hooks with reason " + shutdownReason);
            // Starting at size() walks the list from newest to oldest, so the hook registered last
            // runs first. The list stays locked for the whole walk, so adds and removes wait until
            // every hook has run.
            ListIterator<ShutdownHook> i = shutdownHandlers.listIterator(shutdownHandlers.size());
            while (i.hasPrevious()) {
                ShutdownHook hook = i.previous();
                try {
                    debug("Worker shutdown hook starting");
                    hook.shutdown(shutdownReason);
                    debug("Worker shutdown hook complete");
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        // NOTE: Do not stop the shutdown timer, the worker must be forced to terminate at some point.
    }

    private void listenForShutdownRequest() {
        // After the loop, -1 means the monitor closed the socket cleanly and -2 means reading
        // failed. Any bytes received are ignored.
        int b = 0;
        try {
            InputStream in = monitorSocket.getInputStream();
            // Block until the input stream has been closed
            while (b >= 0) {
                b = in.read();
            }
        }
        catch (Throwable t) {
            b = -2;
            debug(t);
        }
        // A clean close gets an orderly exit with hooks. A failed read halts the JVM and skips the
        // shutdown hooks.
        if (b == -1) {
            if (!isShutdownInProgress()) {
                debug("Monitor requested shutdown; beginning shutdown");
                executeShutdown(ShutdownReason.MONITOR_INITIATED_SHUTDOWN);
            }
            else {
                debug("Monitor requested shutdown; shutdown already in progress, ignoring");
            }
        }
        else {
            debug("Monitor disconnected with exception; halting");
            Runtime.getRuntime().halt(ShutdownReason.WORKER_FORCED_SHUTDOWN.getCode());
        }
    }

    private void debug(String message) {
        if (DEBUG) {
            synchronized (err) {
                err.print("WORKER DEBUG: ");
                err.println(message);
            }
        }
    }

    private void debug(Throwable t) {
        if (DEBUG) {
            synchronized (err) {
                err.print("WORKER DEBUG: ");
                t.printStackTrace(err);
            }
        }
    }
}
