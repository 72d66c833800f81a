/*
 * Logs messages prefixed with a category and the time elapsed since the logger was created or last
 * reset. The start time is a System.nanoTime reading, and each log call measures up to the moment
 * it formats, so successive messages without a reset show growing totals. The level-named methods
 * delegate to log, which checks isEnabledFor before formatting, so disabled levels cost no
 * formatting.
 */
package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class PerfLogger {
    
    final Logger log;
    
    final String category;
    
    long startTime = System.nanoTime();

    /**
     * Protected constructor. Should be called by {@link com.torrotix.integration.origami.commons.util.logging.PerfLoggerFactory}.
     * 
     * @param log the logger
     * @param category the category
     */
    protected PerfLogger(Logger log, String category) {
        this.log = log;
        this.category = category;
    }
    
    /**
     * Convenience method to reset start time before next operation.
     */
    public void reset() {
        startTime = System.nanoTime();
    }
    
    public void trace(String message) {
        log(Level.TRACE, message);
    }

    public void trace(String message, Throwable t) {
        log(Level.TRACE, message, t);
    }
    
    public void info(String message) {
        log(Level.INFO, message);
    }
    
    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }
    
    public void debug(String message) {
        log(Level.DEBUG, message);
    }
    
    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void warn(String message) {
        log(Level.WARN, message);
    }
    
    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }
    
    public void log(Level lvl, String message) {
        if (isEnabledFor(lvl)) {
            log.log(lvl, format(message));
        }
    }
    
    public void log(Level lvl, String message, Throwable t) {
        if (isEnabledFor(lvl)) {
            log.log(lvl, format(message), t);
        }
    }
    
    public boolean isDebugEnabled() {
        return isEnabledFor(Level.DEBUG);
    }
    
    public boolean isEnabledFor(Level lvl) {
        return log.isEnabledFor(lvl);
    }
    
    public String format(String message) {
        long duration = System.nanoTime() - startTime;
        return format(message, duration);
    }
    
    private String format(String message, long nanos) {
        Formatter formatter = new Formatter(Locale.US);
        try {
            // Integer division truncates, so 1,234,567,890 ns gives 1234 ms, which prints as 1
            // second and 234 milliseconds.
            long millis = nanos / 1000000;
            char decimal = '.';
            // The formatter is built with Locale.US, so the separator read here is a period.
            Locale locale = formatter.locale();
            if (locale != null) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                decimal = symbols.getDecimalSeparator();
            }
            // %03d pads milliseconds, so 5 ms prints as 005, and %,d groups the seconds; for
            // category db and 3,661,005 ms this gives "[db, duration=3,661.005] msg".
            formatter.format("[%s, duration=%,d%c%03d] %s",
                             category,
                             millis / 1000,
                             decimal,
                             millis % 1000,
                             message);
            return formatter.toString();
        }
        finally {
            // The finally block closes the formatter even if format throws; on success, toString
            // has already produced the result.
            formatter.close();
        }
    }
}
