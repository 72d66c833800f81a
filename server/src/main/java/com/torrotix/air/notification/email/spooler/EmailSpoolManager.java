/*
 * Wires the spool parts together. The constructor checks the service and both directories and
 * creates any directory that is missing. It then builds a SpooledEmailCollector and a
 * SpoolingTemplatedEmailSender, and both read their settings back through this object's getters.
 * Callers queue mail with send, run the background scan through startCollector, shutdownCollector
 * and stopCollector, and list failures with getFailedEmails. Each queued email sits in its own
 * subdirectory with the message file and the _ready and _error marker files named by the constants
 * below. The collector moves directories whose send threw from the working directory into the
 * failed email directory.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.DefaultEmailLock;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.TemplatedEmailMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * This manager owns the spool directory of queued emails, the failed email directory,
 * the collector that sends spooled emails through {@link EmailService} and the sender
 * that spools new emails.
 */
public class EmailSpoolManager {
    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(EmailSpoolManager.class);
    
    
    /**
     * Email message inside spooled email dir (saved in MimeMessage format)
     */
    public final static String MESSAGE_FILE_NAME = "message"; 
    
    /**
     * Is being used to signal spooled emails directory is ready to send
     */
    public final static String READY_FILE_NAME = "_ready"; 
    /**
     * Put inside spooled emails directory that caused sending error 
     */
    public final static String ERROR_FILE_NAME = "_error";
    
    
    /**
     * Directory where the spooled mails are stored.
     */
    private File workingDir = null;
    /**
     * Holds spool directories whose send threw. The constructor requires it to differ from
     * workingDir, so a failed directory is never left where the collector scans for ready mail.
     */
    private File failedEmailDir = null;
    
    private EmailService emailService = null;
    
    private SpooledEmailCollector collector = null;
    
    /**
     * Size of the collector's fixed sending pool. Executors.newFixedThreadPool throws
     * IllegalArgumentException for values below one, so such a value makes construction fail.
     */
    private int maxSendingThreads = 0;
    private SpoolingTemplatedEmailSender sender = null;
    

    
    
    /**
     * Uses the shared DefaultEmailLock instance to decide which sender handles each message file.
     */
    public EmailSpoolManager(EmailService emailService, File workingDir, File failedEmailDir, int maxSendingThreads) 
            throws NotificationException {
        this(emailService, workingDir, failedEmailDir, maxSendingThreads, DefaultEmailLock.getInstance());
    }
    
    public EmailSpoolManager(EmailService emailService, File workingDir, File failedEmailDir, int maxSendingThreads,
        EmailLock lock) throws NotificationException {
        this.emailService = emailService;
        
        if (emailService == null) {
            throw new NotificationException("EmailService is null.");
        }
        
        this.workingDir = workingDir;
        this.failedEmailDir = failedEmailDir;
        // File.equals compares abstract paths, so two different spellings of one directory are not
        // caught here.
        if (workingDir.equals(failedEmailDir)) {
            throw new NotificationException("Working dir and failed email dir cannot be the same.");
        }
        
        if (!workingDir.exists()) {
            if (!workingDir.mkdirs()) {
                throw new NotificationException("Spool directory doesn't exist and couldn't be created.");
            }
        }
        if (!failedEmailDir.exists()) {
            if (!failedEmailDir.mkdirs()) {
                throw new NotificationException("Failed email directory doesn't exist and couldn't be created.");
            }
        }
        
        // All fields must be set before the collector is built, because its constructor reads the
        // working directory and thread count back through the getters.
        this.maxSendingThreads  = maxSendingThreads;
        
        collector = new SpooledEmailCollector(this, lock);
        sender = new SpoolingTemplatedEmailSender(this);
    }
    
    
    public File getWorkingDir() {
        return workingDir;
    }
    
    public File getFailedEmailDir() {
        return failedEmailDir;
    }
    
    public EmailService getEmailService() {
        return emailService;
    }
    
    public int getMaxSendingThreads() {
        return maxSendingThreads;
    }
    
    
    public void startCollector() {
        collector.start();
    }
    
    
    public void shutdownCollector() {
        collector.shutdown();
    }
    
    
    public void stopCollector() {
        collector.stop();
    }
    
    
    public boolean isCollectorAlive() {
        return collector.isAlive();
    }
    
    
    public void send(TemplatedEmailMessage email) throws NotificationException {
        sender.send(email);
    }
    
    
    /**
     * Parses each entry in the failed directory whose name starts with "mail-" into a
     * RestoredEmail, which exposes the recorded error. If any one entry cannot be read, the call
     * throws and no list is returned.
     */
    public List<RestoredEmail> getFailedEmails() throws IOException, MessagingException {
        List<RestoredEmail> failedEmails = new ArrayList<RestoredEmail>();
        File[] failedDirs = getFailedEmailDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("mail-");
            }
        });
        for (File failedDir : failedDirs) {
            failedEmails.add(new RestoredEmail(failedDir));
        }
        
        return failedEmails;
    }
    
}
