package com.torrotix.sshclient;

import com.jcraft.jsch.Logger;

import java.io.PrintStream;

/**
 * A Logger implementation that outputs messages to a PrintStream.
 */
public class PrintStreamLogger implements Logger {

    private final int loggerLevel;
    private final PrintStream output;

    /**
     * Constructor.
     *
     * @param loggerLevel The minimum log level of messages that will be printed.
     * @param output The stream to print messages to.
     */
    public PrintStreamLogger(int loggerLevel, PrintStream output) {
        this.loggerLevel = loggerLevel;
        this.output = output;
    }

    public boolean isEnabled(int logLevel) {
        return logLevel >= loggerLevel;
    }

    public void log(int logLevel, String message) {
        if (output != null) {
            if (isEnabled(logLevel)) {
                output.println(message);
            }
        }
    }
}
