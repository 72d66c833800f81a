/*
 * Reads one spool directory back into memory. The constructor parses the message file as a
 * MimeMessage, checks for the _ready and _error markers, and rebuilds a RestoredError when _error
 * exists. Emailer uses it to send a directory and then delete it.
 * EmailSpoolManager.getFailedEmails uses it to list failures, and reSend moves a failed directory
 * back to the working directory.
 */
package com.torrotix.air.notification.email.spooler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Restores MimeMessage from its path on disk.
 */
public class RestoredEmail {

    private static Logger logger = Logger.getLogger(RestoredEmail.class);

    private final File spooledEmailDir;
    private final File messageFile;
    private final boolean ready;
    private final boolean failed;
    private final RestoredError error;
    private final MimeMessage message;

    public RestoredEmail(File spooledEmailDir) throws IOException, MessagingException {
        super();
        this.spooledEmailDir = spooledEmailDir;

        // The message is parsed eagerly, so a missing or unreadable message file makes the
        // constructor throw IOException or MessagingException.
        this.messageFile = new File(spooledEmailDir, EmailSpoolManager.MESSAGE_FILE_NAME);

        Properties props = System.getProperties();
        // getDefaultInstance returns the process-wide session built from system properties. Here
        // it is used only to parse the stored message.
        Session mailSession = Session.getDefaultInstance(props, null);
        InputStream source = new FileInputStream(messageFile);
        try {
            message = new MimeMessage(mailSession, source);
        }
        finally {
            source.close();
        }

        ready = new File(spooledEmailDir, EmailSpoolManager.READY_FILE_NAME).exists();
        failed = new File(spooledEmailDir, EmailSpoolManager.ERROR_FILE_NAME).exists();

        if (failed) {
            // The file follows the layout the collector writes: the first line is epoch
            // milliseconds and the remaining lines are the stack trace. For the lines "5000",
            // "java.io.IOException: x" and "\tat A.b", the date is 5000 ms after the epoch and the
            // trace is the last two lines, each ending in a newline. An empty file makes
            // lines.get(0) throw.
            List<String> lines = readFileAsStringList(new File(spooledEmailDir, EmailSpoolManager.ERROR_FILE_NAME));
            Date failureDate = new Date(Long.parseLong(lines.get(0)));
            String stackTrace = "";
            for (int i = 1; i < lines.size(); i++) {
                stackTrace += lines.get(i) + "\n";
            }
            error = new RestoredError(failureDate, stackTrace);
        }
        else {
            error = null;
        }
    }

    private List<String> readFileAsStringList(File file) throws IOException {
        List<String> result = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            result.add(line);
        }
        reader.close();
        return result;
    }


    public boolean isReady() {
        return ready;
    }


    public boolean isFailed() {
        return failed;
    }


    public File getMessageFile() {
        return messageFile;
    }


    public Address[] getToAddressArray() throws MessagingException {
        return message.getAllRecipients();
    }


    public String getSubject() throws MessagingException {
        return message.getSubject();
    }


    public RestoredError getError() {
        return error;
    }


    public File getDir() {
        return spooledEmailDir;
    }


    /**
     * Moves the directory back under the working directory with the same name. It still holds the
     * _ready file it had when it was collected, so the next scan picks it up again, and its _error
     * file moves along with it.
     */
    public void reSend(EmailSpoolManager manager) {
        spooledEmailDir.renameTo(new File(manager.getWorkingDir().getAbsolutePath() + "/" + spooledEmailDir.getName()));
    }


    /**
     * Deletes the files directly inside the directory, then the directory itself. Failures are
     * logged as warnings and never thrown.
     */
    public void delete() {
        for (File file : spooledEmailDir.listFiles()) {
            if (file.delete() == false) {
                logger.warn("Unable to delete temporary file '" + file.getPath() + "'.");
            }
        }
        if (spooledEmailDir.delete() == false) {
            logger.warn("Unable to delete spooled email dir '" + spooledEmailDir.getPath() + "'.");
        }
    }
}
