package com.torrotix.codestation2.client.util;

/**
 * Where the client reports its progress, e.g. the log of an Ant task.
 */
public interface Logger {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
