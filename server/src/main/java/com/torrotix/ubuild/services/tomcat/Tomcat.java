package com.torrotix.ubuild.services.tomcat;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.catalina.startup.Bootstrap;

/**
 * A facade for tomcat.
 */
@SuppressWarnings({"rawtypes"})
public class Tomcat {

    // tomcatThreadLock guards tomcatThread. start() takes its write lock; shutdown() and
    // waitForShutdown() take its read lock. fieldLock guards the shuttingdown and shutdown flags
    // and shutdownThread.
    private ReadWriteLock tomcatThreadLock;
    private Thread tomcatThread;
    private ReadWriteLock fieldLock;
    private boolean shuttingdown;
    private boolean shutdown;
    private Thread shutdownThread;

    public Tomcat() {
        tomcatThreadLock = new ReentrantReadWriteLock();
        fieldLock = new ReentrantReadWriteLock();
    }

    /**
     * Starts tomcat in a background thread.
     * @throws IllegalStateException  if tomcat already started
     */
    @SuppressWarnings("unchecked")
    public void start() {
        // Set before the Tomcat thread is created, so the property is already in place when
        // Bootstrap.main runs.
        applyHttpServletResponseSendErrorFix();
        Runnable tomcatRunner = new Runnable() {
            public void run() {
                String[] args = {"startd"};
                Bootstrap.main(args);
            }
        };

        // The null check and the assignment happen under one write lock. Of two concurrent start()
        // calls, only one creates a thread and the other throws.
        tomcatThreadLock.writeLock().lock();
        try {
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

    @SuppressWarnings("unchecked")
    private void applyHttpServletResponseSendErrorFix() {
        System.setProperty("org.apache.coyote.USE_CUSTOM_STATUS_MSG_IN_HEADER", "true");
    }

    /**
     * Starts a background thread to stop tomcat.
     * @throws IllegalStateException  if tomcat isn't running
     */
    @SuppressWarnings("unchecked")
    public void shutdown() {
        Runnable tomcatShutdownRunner = new Runnable() {
            public void run() {
                String[] args = {"stopd"};
                Bootstrap.main(args);
                shutdownComplete();
            }
        };
        
        // shuttingdown is set before the stop thread starts. A waitForShutdown() call made after
        // shutdown() returns therefore passes its state check even while the stop is still
        // running.
        final Thread t = new Thread(tomcatShutdownRunner);
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }

            fieldLock.writeLock().lock();
            shuttingdown = true;
            shutdownThread = t;
            fieldLock.writeLock().unlock();
            
            t.start();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }

    /** 
     * Wait for tomcat to stop gracefully.
     * @throws IllegalStateException  if tomcat isn't running
     *                                or if shutdown hasn't started
     * @throws InterruptedException   if the current thread is interrupted while waiting
     */
    @SuppressWarnings("unchecked")
    public void waitForShutdown() throws InterruptedException {
        tomcatThreadLock.readLock().lock();
        try {
            if (tomcatThread == null) {
                throw new IllegalStateException("Tomcat not started");
            }
            
            Thread stopThread;
            fieldLock.readLock().lock();
            try {
                if (shuttingdown == false && shutdown == false) {
                    throw new IllegalStateException("Tomcat not shutdown");
                }
                stopThread = shutdownThread;
            }
            finally {
                fieldLock.readLock().unlock();
            }
            
            // Joins the thread that ran "startd", then the thread that runs "stopd". The read lock
            // is held while waiting, so start() blocks until the joins end, but other readers do not.
            tomcatThread.join();
            stopThread.join();
        }
        finally {
            tomcatThreadLock.readLock().unlock();
        }
    }

    // Runs on the stop thread after "stopd" returns. From then on waitForShutdown() accepts the
    // finished state instead of the in-progress one.
    protected void shutdownComplete() {
        fieldLock.writeLock().lock();
        shutdown = true;
        shuttingdown = false;
        fieldLock.writeLock().unlock();
    }
}
