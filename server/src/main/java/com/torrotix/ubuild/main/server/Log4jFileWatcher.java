/*
 * Polls a Log4j properties file on whatever thread runs it. Whenever the file's modification time
 * passes the last one recorded, it reapplies the configuration and sends System.out and System.err
 * into the "Server" logger. The console stream present at construction is kept, so reconfiguration
 * errors and the optional console appender still reach the real console after the streams are
 * replaced. Interrupting the thread ends the loop.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.integration.origami.commons.util.logging.Log4jPrintStream;

import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

/**
 * Watches a Log4j properties file and reinitializes Log4j when it is changed.
 */
class Log4jFileWatcher implements Runnable {

    /** If set, log messages are also written to the original console output */
    private static final String SERVER_LOG_TO_CONSOLE_PROPERTY = "server.log.to.console";

    /**
     * Name used to find out whether the console appender has already been added to the root
     * logger.
     */
    private static final String STDOUT_LOGGER_NAME = "stdout";

    private final File propertiesFile;
    private final long millisBetweenChecks;
    private final PrintStream originalSystemOut;
    /**
     * Starts at 0, so the first check after the file exists triggers an update.
     */
    private long lastModified;

    Log4jFileWatcher(final File propertiesFile, final long millisBetweenChecks) {
        this.propertiesFile = propertiesFile;
        this.millisBetweenChecks = millisBetweenChecks;
        // Captured at construction, before any update replaces System.out with a logger-backed
        // stream.
        this.originalSystemOut = System.out;
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (updateAvailable()) {
                    update();
                }
                // An interrupt during the sleep is the only way out of the loop.
                Thread.sleep(millisBetweenChecks);
            }
        }
        catch (InterruptedException e) {
            // exit
        }
    }

    void update() {
        if (propertiesFile.exists()) {
            try {
                PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
            }
            catch (Exception e) {
                // The error goes to the saved console, since System.out may already point into
                // Log4j.
                e.printStackTrace(originalSystemOut);
            }
            // Checked after every configure call, so the appender is present under whatever
            // configuration was just loaded.
            addStdoutAppenderIfNeeded();
            System.setOut(new Log4jPrintStream(Logger.getLogger("Server"), Level.INFO));
            System.setErr(new Log4jPrintStream(Logger.getLogger("Server"), Level.ERROR));
            // The time is recorded even when configure failed, so a broken file is not retried
            // until it changes again.
            lastModified = propertiesFile.lastModified();
            System.out.println("Logging configured");
        }
    }

    private boolean updateAvailable() {
        if (!propertiesFile.exists()) {
            // Resetting to 0 means a file that reappears is loaded again, whatever its timestamp.
            lastModified = 0;
            return false;
        }
        return (lastModified < propertiesFile.lastModified());
    }

    private void addStdoutAppenderIfNeeded() {
        if (System.getProperty(SERVER_LOG_TO_CONSOLE_PROPERTY) != null) {
            final Logger rootLogger = LogManager.getRootLogger();
            if (rootLogger.getAppender(STDOUT_LOGGER_NAME) == null) {
                PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p %t %c{1} - %m%n");
                WriterAppender appender = new WriterAppender(layout, originalSystemOut) {
                    // The empty override stops a close of this appender from closing the original
                    // console stream.
                    protected void closeWriter() {
                        // do not close the writer of the original console output
                    }
                };
                appender.setName(STDOUT_LOGGER_NAME);
                LogManager.getRootLogger().addAppender(appender);
            }
        }
    }

}
