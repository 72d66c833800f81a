package com.torrotix.ubuild.logging;

/**
 * Interface for loggers.
 */
public interface LoggerInterface {
    /**
     * Log a message.
     * @param message The message to display.
     */
    public void logMessage(String message);
}
