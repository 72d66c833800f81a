/*
 * Runs a background loop that scans the working directory every ten seconds for subdirectories
 * that contain a _ready file. It sends them oldest first through a fixed pool of Emailer tasks and
 * waits on a CountDownLatch until every task has finished. For each error the tasks left in the
 * shared ErrorHandler, it writes an _error file into the failing directory and moves that
 * directory into the failed email directory. The volatile running and sleeping flags let shutdown
 * decide whether to interrupt a sleeping thread or join a busy one before it closes the pool.
 * Shutdown can be called from another thread or from the loop itself after an interrupt.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.DefaultEmailLock;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Looks for spooled email directories marked as ready. For each one it
 * rebuilds the MimeMessage and then sends it out (again).
 */
public class SpooledEmailCollector implements Runnable {

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(SpooledEmailCollector.class);

    private EmailSpoolManager spoolManager = null;

    /**
     * Defines how often to check spool dir
     */
    private final long pause = 10000;

    /**
     * Thread that is used to scan queued mails periodically.
     */
    private Thread thread = null;

    /**
     * Determines if the thread is running.
     */
    private volatile boolean running = true;

    /**
     * True only while the loop is inside Thread.sleep. In that state shutdown interrupts the
     * thread; otherwise it waits for the thread.
     */
    private volatile boolean sleeping = false;

    /**
     * Directory where the spooled mails are stored.
     */
    private File workingDir = null;

    /**
     * Thread pool executing sending of emails.
     */
    private ExecutorService executor;

    private int maxSendingThreads = 0;

    private File readyFile = null;

    private ErrorHandler errorHandler = new ErrorHandler();
    private EmailLock emailLock = null;


    /**
     * Uses DefaultEmailLock.
     */
    SpooledEmailCollector(EmailSpoolManager spoolManager) {
        this.spoolManager = spoolManager;

        // The thread is created here but not started, so stop and isAlive have a thread to query
        // before start. Because a Thread can run only once, start builds a new one.
        this.thread = new Thread(this, "Spooled email collector");

        workingDir = spoolManager.getWorkingDir();

        maxSendingThreads = spoolManager.getMaxSendingThreads();

        NamedThreadFactory namedThreadFactory = new NamedThreadFactory("Email Sender",
                NamedThreadFactory.ThreadMode.DAEMON);
        // The pool has maxSendingThreads threads, so at most that many emails are sent at once and
        // any extra Emailer tasks wait in the queue.
        executor = Executors.newFixedThreadPool(maxSendingThreads, namedThreadFactory);
        
        emailLock = DefaultEmailLock.getInstance();
        
        logger.debug("Configured");
    }
    
    SpooledEmailCollector(EmailSpoolManager spoolManager, EmailLock emailLock) {
        this(spoolManager);
        // Replaces the default lock that the delegated constructor set.
        this.emailLock = emailLock;
    }


    public void run() {
        while (running) {
            try {
                sleeping = false;

                List<File> tempDirList = retriveReadySpooledMails();
                if (!tempDirList.isEmpty()) {
                    File[] sortedDirList = sortFilesAscendingByDate(tempDirList);

                    logger.debug("Found " + tempDirList.size() + " email(s) to send");

                    // One count per dispatched directory. Each Emailer counts down once in its
                    // finally block, so await returns after all of them have ended.
                    CountDownLatch latch = new CountDownLatch(sortedDirList.length);

                    for (File dir : sortedDirList) {
                        try {
                            logger.debug("Sending email dispatched");
                            Emailer emailer = new Emailer(spoolManager.getEmailService(), latch, dir, errorHandler,
                                    emailLock);
                            executor.execute(emailer);
                        }
                        catch (NotificationException e) {
                            // Wrapped in a RuntimeException so the generic catch below logs it and
                            // pauses instead of ending the loop.
                            throw new RuntimeException("Mail has not been sent: " + e.getMessage(), e);
                        }
                    }
                    logger.debug("Waiting for all emails sent");
                    // Blocking here means processErrors reads the error list only after every
                    // worker of this scan has finished adding to it.
                    latch.await();

                    processErrors(errorHandler);
                }

                logger.debug("No email to send - sleeping for " + (pause / 1000) + " s...");
                sleeping = true;
                Thread.sleep(pause);
            }
            catch (InterruptedException e) {
                // An interrupt from stop or shutdown leads here. The loop then calls shutdown,
                // which clears running and closes the pool from this thread.
                shutdown();
            }
            catch (Exception e) {
                logger.error("Error in email collector", e);
                // Sleep so we don't overload the system with errors.                           

                try {
                    sleeping = true;
                    Thread.sleep(pause);
                }
                catch (InterruptedException e1) {
                    shutdown();
                }
            }
        }
        if (logger != null) {
            logger.info("Finished");
        }
    }


    /**
     * @param errorHandler - gathers errors from worker threads
     */
    private void processErrors(ErrorHandler errorHandler) {
        List<Error> errors = errorHandler.getErrors();
        if (!errors.isEmpty()) {
            logger.info("Sending errors: " + errors.size());
            String failedEmailDir = spoolManager.getFailedEmailDir().getAbsolutePath();
            for (Error error : errors) {
                File failedEmail = error.getSpooledEmailDir();
                try {
                    // The first line is the failure time in epoch milliseconds and the rest is the
                    // stack trace, the layout RestoredEmail parses back.
                    File errorFile = new File(failedEmail.getAbsolutePath() + "/"
                            + EmailSpoolManager.ERROR_FILE_NAME);
                    errorFile.createNewFile();
                    Throwable throwable = error.getError();

                    PrintStream printStream = new PrintStream(errorFile);
                    printStream.println(error.getFailureDate().getTime());
                    throwable.printStackTrace(printStream);
                    printStream.close();

                    // Moves the whole directory into the failed directory under the same name,
                    // together with its message, _ready and _error files.
                    failedEmail.renameTo(new File(failedEmailDir + "/" + failedEmail.getName()));
                }
                catch (IOException e) {
                    logger.error("Could not record failed email " + failedEmail.getAbsolutePath(), e);
                }
            }
            logger.info("Failed emails moved to " + failedEmailDir);
        }
        else {
            logger.info("All emails sent successfully");
        }
        // Cleared in every case so that this scan's errors are not processed again after the next
        // scan.
        errorHandler.reset();

    }


    /**
     * Returns true if thread is still alive
     */
    protected boolean isAlive() {
        return thread.isAlive();
    }


    /**
     * Arranges email folders by date.
     */
    private File[] sortFilesAscendingByDate(List<File> filesToSort) {
        // Sorts oldest first by lastModified. Arrays.sort is stable for objects, so equal
        // timestamps keep their listing order. Directories modified at 300 and 100 ms come back as
        // 100, then 300.
        File[] files = filesToSort.toArray(new File[0]);
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                    return -1;
                }
                else if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
        return files;
    }


    private List<File> retriveReadySpooledMails() {

        List<File> tempDirList = new ArrayList<File>();
        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        // Only immediate subdirectories count; plain files in the working directory are ignored. A
        // directory without _ready stays in place until the marker appears.
        File[] allChildDirs = workingDir.listFiles(dirFilter);

        for (File dir : allChildDirs) {
            readyFile = new File(dir, EmailSpoolManager.READY_FILE_NAME);
            if (readyFile.exists()) {
                tempDirList.add(dir);
            }
        }

        return tempDirList;
    }


    public void start() {
        // A thread that is still alive is left alone, so repeated start calls never run two loops.
        if (this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this, "Spooled email collector");
            this.thread.start();
            logger.info("Started");
        }
    }


    /**
     * Stops the spooled email collector.
     */
    public void stop() {
        // The interrupt reaches a catch block in run, which then calls shutdown from the collector
        // thread.
        if (this.thread.isAlive()) {
            this.thread.interrupt();
            logger.info("Stopped");
        }
    }


    public void shutdown() {
        logger.info("Shutting down...");
        // Cleared first so the loop exits after its current pass, whichever branch follows.
        running = false;

        // If the loop is sleeping, stop interrupts the thread. Otherwise a caller other than the
        // collector thread joins it. The join can last through the current scan and the following
        // ten-second pause, because the loop sleeps before it rechecks running.
        if (sleeping) {
            stop();
        }
        else if (Thread.currentThread() != thread) {
            try {
                thread.join();
            }
            catch (InterruptedException e) {
                logger.trace("Caught interrupted exception while shutting down", e);
            }
        }

        logger.info("Shutting thread pool down...");
        
        // shutdown stops new submissions, but queued Emailer tasks still run. The wait below is
        // capped at 60 seconds; an interrupt during the wait forces shutdownNow.
        executor.shutdown();
        if (!executor.isTerminated()) {
            int shutdownWait = 60;      // seconds
            long start = System.currentTimeMillis();
            logger.info("Thread pool still active - awaiting shutdown for " + shutdownWait + " s...");
            try {
                executor.awaitTermination(shutdownWait, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                logger.error("Stopping thread pool", e);
                logger.info("Forcing thread pool shutdown");
                executor.shutdownNow();
            }
            
            long stop = System.currentTimeMillis();
            // Integer division gives whole seconds, so 2500 ms is logged as 2.
            long time = ((stop - start) / 1000);
            logger.info("Thread pool terminated after " + time + " s");
        }
        else {
            logger.info("Thread pool terminated immediately");
        }
    }

}
