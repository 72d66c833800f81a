/*
 * Drives the embedded Tomcat through Bootstrap.main: start runs it with "startd" on one new
 * thread, and shutdown runs "stopd" on another, which then calls shutdownComplete.
 * tomcatThreadLock guards tomcatThread, and fieldLock guards the two state flags and
 * shutdownThread. Calls must come in the order start, shutdown, waitForShutdown; the later two
 * throw IllegalStateException before start, and waitForShutdown also throws before shutdown. Each
 * instance can be started only once.
 */
package com.torrotix.container.tomcat;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.catalina.startup.Bootstrap;

public class Tomcat {

    private ReadWriteLock tomcatThreadLock = new ReentrantReadWriteLock();
    private Thread tomcatThread;
    private ReadWriteLock fieldLock = new ReentrantReadWriteLock();
    /**
     * True from the moment shutdown() starts the "stopd" thread until that thread calls
     * shutdownComplete.
     */
    private boolean shuttingdown;
    private boolean shutdown;
    private Thread shutdownThread;

    /**
     * Constructor.
     */
    public Tomcat() {
    }

    /**
     * Runs Bootstrap "startd" in a new Tomcat thread
     */
    public void start() {
        // Both properties are set before the Tomcat thread starts, so they are already in place
        // when Tomcat reads its configuration.
        applyHttpServletResponseSendErrorFix();

        applyAllowEscapedSlashesFix();

        Runnable tomcatRunner = new Runnable() {
            public void run() {
                String[] args = { "startd" };
                Bootstrap.main(args);
            }
        };

        tomcatThreadLock.writeLock().lock();
        try {
            // The write lock makes the null check and the assignment atomic, so a second start
            // call fails instead of starting another Tomcat.
            if (tomcatThread != null) {
                throw new IllegalStateException("Tomcat already started");
            }
            tomcatThread = new Thread(tomcatRunner);
            tomcatThread.start();
        }
        finally {
            tomcatThreadLock.writeLock().unlock();
        }
    }

    /**
     * Sets a system property to fix a bug with tomcat.
     */
    private void applyHttpServletResponseSendErrorFix() {
        // Lets a custom message passed to sendError show up in the HTTP status line.
        System.setProperty("org.apache.coyote.USE_CUSTOM_STATUS_MSG_IN_HEADER", "true");
    }

    /**
     * Sets a system property to fix a bug with tomcat.
     */
    private void applyAllowEscapedSlashesFix() {
        // Allows %2F-encoded slashes in request paths to be accepted rather than rejected.
        System.setProperty("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");
    }

    /**
     * Runs Bootstrap "stopd" in a new thread
     */
    public void shutdown() {
        Runnable tomcatShutdownRunner = new Runnable() {
            public void run() {
                String[] args = { "stopd" };
                Bootstrap.main(args);

                // Runs only after "stopd" returns, so shutdown stays true only for a completed
                // stop.
                Tomcat.this.shutdownComplete();
            }
        };

        Thread t = new Thread(tomcatShutdownRunner);

        // The read lock only keeps tomcatThread from changing; several shutdown or wait calls can
        // hold it at once.
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }

            fieldLock.writeLock().lock();
            shuttingdown = true;
            // Published under fieldLock before the thread starts, so waitForShutdown always finds
            // a non-null thread to join once shuttingdown is true.
            shutdownThread = t;
            fieldLock.writeLock().unlock();

            t.start();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }

    /**
     * Block until shutdown completes (join tomcatThread())
     * @throws InterruptedException
     */
    public void waitForShutdown() throws InterruptedException {
        // Callable only after shutdown(); otherwise it throws. It blocks until the "startd" and
        // "stopd" threads return.
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }

            Thread stopThread;
            fieldLock.readLock().lock();
            try {
                // Either flag passes the check, so this also works after the stop has already
                // finished.
                if (!shuttingdown && !shutdown) {
                    throw new IllegalStateException("Tomcat not shutdown");
                }
                stopThread = shutdownThread;
            }
            finally {
                fieldLock.readLock().unlock();
            }

            // Joins the start thread first, then the stop thread, so the call returns only after
            // both Bootstrap calls have returned.
            tomcatThread.join();
            stopThread.join();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }

    protected void shutdownComplete() {
        fieldLock.writeLock().lock();
        shutdown = true;
        shuttingdown = false;
        fieldLock.writeLock().unlock();
    }
}
