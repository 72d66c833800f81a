package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class LogUtil {

    /**
     * Falls back to DEBUG when the log4j in use lacks TRACE, so trace calls then follow the DEBUG
     * setting.
     */
    public static final Level TRACE;

    static {
        /*
            NB Since this class is meant to provide trace level logging to
            older systems which may be using production log4j.jar files
            (Xcelleris, IBM WAS, oc4j, etc.) we must prevent static
            initialization in this class from failing due to the absences
            of symbols we may be running against.

            Besides using Throwable for the catch clause, we also cannot
            have a static 'bridge' that returns the current Level.TRACE
            and reserve doing the Throwable check during static initialization
            because then we pick up a dependency on Level that can cause
            a verification error loading the symbol.

            We must do the runtime check to use Level.TRACE and fall back
            to default behavior inside of this class.
         */
        Level trace;
        try {
            trace = Level.TRACE;
        }
        // This pattern is used within to protect against missing libraries depending
        // on the run-time environment. So, we include this warning suppression here.
        catch (@SuppressWarnings({"UnusedCatchParameter", "ThrowableInstanceNeverThrown"})
        Throwable t) {
            trace = Level.DEBUG;
        }
        TRACE = trace;
    }

    /**
     * Logs without a throwable.
     */
    public static void logDebug(final Logger logger, final Object message) {
        logDebug(logger, message, null);
    }

    /**
     * Checks isDebugEnabled first so a disabled logger skips the call; a null throwable selects
     * the message-only overload.
     */
    public static void logDebug(final Logger logger, final Object message, final Throwable t) {
        if (logger.isDebugEnabled()) {
            if (t != null) {
                logger.debug(message, t);
            }
            else {
                logger.debug(message);
            }
        }
    }

    /**
     * Answers for DEBUG instead when TRACE is unavailable.
     */
    public static boolean isTraceEnabled(final Logger logger) {
        return logger.isEnabledFor(TRACE);
    }

    public static void logTrace(final Logger logger, final Object message) {
        logTrace(logger, message, null);
    }

    /**
     * Uses the resolved TRACE level, so on older log4j these messages go out at DEBUG.
     */
    public static void logTrace(final Logger logger, final Object message, final Throwable t) {
        if (logger.isEnabledFor(TRACE)) {
            if (t != null) {
                logger.log(TRACE, message, t);
            }
            else {
                logger.log(TRACE, message);
            }
        }
    }

}
