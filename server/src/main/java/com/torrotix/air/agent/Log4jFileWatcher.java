/*
 * Polls a log4j properties file on a background thread and reapplies it whenever its modification
 * time moves past the last one applied. Each reload resets log4j, configures it from the file, and
 * optionally adds a console appender that writes to the stdout captured at construction. It then
 * redirects System.out and System.err into a logger, so stray prints end up in the log. The
 * watcher must be constructed before anything replaces System.out, because that captured stream is
 * its only path back to the real console.
 */
package com.torrotix.air.agent;

import com.torrotix.integration.origami.commons.util.logging.Log4jPrintStream;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

class Log4jFileWatcher implements Runnable {
    private static final String LOGGER_NAME= "stdout";
    private static final Logger log = Logger.getLogger(Log4jFileWatcher.class);

    private final File propertiesFile;
    private final long millisBetweenChecks;
    private final PrintStream originalSystemOut;

    /**
     * Modification time of the last applied file; zero forces a reload as soon as the file exists.
     */
    private long lastModified;
    
    Log4jFileWatcher(File propertiesFile, long millisBetweenChecks) {
        this.propertiesFile = propertiesFile;
        this.millisBetweenChecks = millisBetweenChecks;
        this.originalSystemOut = System.out; // capture the original stdout before it is replaced
    }
    
    @Override
    public void run() {
        try {
            // Runs until the thread is interrupted; the InterruptedException from sleep ends the
            // loop quietly.
            while (true) {
                if (updateAvailable()) {
                    update();
                }
                // wait to check again
                Thread.sleep(millisBetweenChecks);
            }
        }
        catch (InterruptedException e) {
            // exiting
        }
    }
    
    void update() {
        if (propertiesFile.exists()) {
            try {
                // Resetting drops every appender, including the console one, which is why that
                // appender is re-added after each configure.
                BasicConfigurator.resetConfiguration();
                PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
            }
            catch (Exception e) {
                // Printed to the captured stdout, because System.out may already be redirected
                // into log4j.
                e.printStackTrace(originalSystemOut);
            }
            
            // send log messages to the console if requested
            addStdoutAppenderIfNeeded();

            // take over stdout and stderr, ensuring their messages will get included in the logs.
            System.setOut(new Log4jPrintStream(Logger.getLogger(AgentWorker.class), Level.INFO));
            System.setErr(new Log4jPrintStream(Logger.getLogger(AgentWorker.class), Level.ERROR));
            // Recorded even when configure failed, so a broken file is not retried until it
            // changes again.
            lastModified = propertiesFile.lastModified();
            
            // must be done after the stdout appender is added
            System.out.println("Logging configured");
        }
    }
    
    private boolean updateAvailable() {
        if (!propertiesFile.exists()) {
            // Deleting the file resets the timestamp, so a recreated file is loaded even if its
            // time is older.
            lastModified = 0;
            return false;
        }
        else {
            return (lastModified < propertiesFile.lastModified());
        }
    }

    private void addStdoutAppenderIfNeeded() {
        if (System.getProperty("agent.log.to.console") != null) {
            if (LogManager.getRootLogger().getAppender(LOGGER_NAME) == null) {
                PatternLayout layout = new PatternLayout(
                                        // include thread after priority
                                        "%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n"
                                    );
                PrintWriter writer = new PrintWriter(originalSystemOut);
                WriterAppender appender = new WriterAppender(layout, writer) {
                    // do not close the original System.out stream
                    protected void closeWriter() {}
                };
                appender.setName(LOGGER_NAME);
                
                LogManager.getRootLogger().addAppender(appender);
            }
        }
    }
}
