package com.torrotix.integration.origami.commons.util.logging;

import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A print stream, for System.out or System.err, that logs each line printed to it.
 */
public class Log4jPrintStream extends PrintStream {

    public Log4jPrintStream(Logger logger, Level level) {
        super(new Log4jOutputStream(logger, level, -1), true);
    }
}
