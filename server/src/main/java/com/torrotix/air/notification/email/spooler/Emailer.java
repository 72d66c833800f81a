/*
 * Runnable that the collector submits once for each ready spool directory. It rebuilds the message
 * from disk, sends it through EmailService while holding an EmailLock keyed on the message file
 * path, and then deletes the directory. It always counts down the shared latch so the collector's
 * await can finish. Any exception is handed to the ErrorHandler together with the directory, for
 * the collector to process after the scan.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Sends one email (i.e. resends generated MimeMessage)
 */
class Emailer implements Runnable {
    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(Emailer.class);

    
    private File spooledEmailDir = null;
    
    private CountDownLatch latch;
    
    private EmailService emailService;
    
    private ErrorHandler errorHandler;
    private EmailLock emailLock;
    

    
    
    public Emailer(EmailService emailService, CountDownLatch latch, File spooledEmailDir, 
            ErrorHandler errorHandler, EmailLock emailLock) throws NotificationException {
        this.emailService = emailService;
        this.spooledEmailDir = spooledEmailDir;
        this.latch = latch;
        this.errorHandler = errorHandler;
        this.emailLock = emailLock;
        
        if (spooledEmailDir == null) {
            throw new NotificationException("Error: Spooled email directory is null.");
        }
        
        if(!spooledEmailDir.exists()){
            throw new NotificationException("Error: Spooled email directory doesn't exist.");
        }
    }
    
    
    public void run() {
        try {
            RestoredEmail email = new RestoredEmail(spooledEmailDir);
            String recipientsString = Arrays.toString(email.getToAddressArray());
            logger.info("Sending email to " + recipientsString + "...");
            
            String emailFilename = email.getMessageFile().toString();
            // The lock name is the message file's path. If the lock is not acquired, the directory
            // is left as it is, _ready included, and a later scan finds it again.
            boolean locked = emailLock.acquireLock(emailFilename);
            if (locked) {
                try {
                boolean sent = emailService.sendEmail(email.getMessageFile());
                if (sent) {
                    logger.info("Email to " + recipientsString + " sent");
                }
                else {
                    logger.info("Email to " + recipientsString + " not sent (probably all email addresses "
                            + "were rejected by EmailFilter)");
                }
                // Deletion also happens when sendEmail returns false, so a message rejected by
                // filtering is not retried. The lock is released only after the deletion.
                email.delete();
                }
                finally {
                    emailLock.releaseLock(emailFilename);
                }
            }
            else {
                logger.info("Another server is sending this email");
            }
        }
        catch (Exception t) {
            // An exception thrown before deletion leaves the directory in place, so the collector
            // can write its _error file and move it.
            errorHandler.addError(t, spooledEmailDir);
        }
        finally {
            // Counting down in finally gives exactly one decrement per dispatched Emailer, whether
            // it sent, failed or missed the lock.
            latch.countDown();
        }
    }

}
