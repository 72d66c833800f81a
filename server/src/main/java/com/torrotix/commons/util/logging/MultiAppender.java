package com.torrotix.commons.util.logging;

import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Relays logging events to a per-NDC FileAppender.
 */
public class MultiAppender
extends AppenderSkeleton {
    /*-------------------------------------------------------------------------
     * Class Properties
     *-----------------------------------------------------------------------*/
    private static Layout localLayout;

    /**
     * Set the Layout used when constructing FileAppenders.
     */
    protected static void setLocalLayout(Layout layout) {
        localLayout = layout;
    }

    /**
     * Keyed by the full NDC string with any leading "AGENT:" element removed. It is shared by all
     * threads and all MultiAppender instances.
     */
    private static final Map<String, Appender> ndc2appender = Collections.synchronizedMap(new HashMap<String, Appender>());

    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    public MultiAppender() {
    }

    /*-------------------------------------------------------------------------
     * Application Logic
     *-----------------------------------------------------------------------*/
    /**
     * Find or create & find the Appender for the specified NDC.
     */
    static Appender createAppenderForNdc(String ndc) {
        Appender result = null;

        // Explicit lock because synchronizedMap only makes single calls atomic. Without it, get
        // followed by put could build two appenders for one NDC.
        synchronized (ndc2appender) {
            Appender appender = ndc2appender.get(ndc);

            if (appender == null) {
                appender = buildAppender(ndc);
                addAppender(ndc, appender);
            }

            result = appender;
        }

        return result;
    }

    /**
     * Find the Appender for the specified NDC and close it.
     */
    static void closeAppenderForNdc(String ndc) {
        // An event for this NDC that arrives after removal re-creates the appender through
        // getAppender and reopens the file.
        final Appender appender = ndc2appender.remove(ndc);
        if (appender != null) {
            appender.close();
        }
    }

    /*-------------------------------------------------------------------------
     * Application Logic
     *-----------------------------------------------------------------------*/
    /**
     * Find the correct Appender for logging with the specified ndc.
     */
    private static Appender getAppender(String ndc) {
        return createAppenderForNdc(ndc);
    }

    /**
     * Remember the Appender as the one to use when relaying events matching
     *      the specified NDC.
     */
    private static void addAppender(String ndc, Appender appender) {
        ndc2appender.put(ndc, appender);
    }

    /**
     * Make a new Appender for the specified NDC.
     *
     * @param ndc The current NDC
     * @return An Appender for the earliest 'scope' of the specified NDC.
     */
    private static Appender buildAppender(String ndc) {
        Appender result = null;
        // When no base log path resolves, the result is null and events for this NDC are dropped.
        final String logDirPath = getLogDirPath();


        if (logDirPath != null) {
            try {
                // Example: base "/logs" and NDC "jobdir 3" give "/logs/jobdir/step3/log.txt".
                String path = getName(ndc);  // relative to logDirPath

                if (path != null) {
                    final File logFile = new File(logDirPath, path).getCanonicalFile();
                    final File parent = logFile.getParentFile();
                    if (parent != null) {
                        // The mkdirs result is ignored. If the directory is missing, the
                        // FileAppender constructor throws, the exception is reported below, and
                        // the result stays null.
                        parent.mkdirs();
                    }
                    // Uses the static layout most recently set on any MultiAppender. log4j's
                    // FileAppender opens the file in append mode, so reopening a context adds to
                    // an existing log.
                    result = new FileAppender(localLayout, logFile.getPath());
                }
            }
            catch (Exception e) {
                LogLog.error("Could not create log file appender for NDC [" + ndc + "]", e);
            }
        }


        return result;
    }

    /**
     * @return The path or null
     */
    private static String getLogDirPath() {
        String result = null;

        try {
            result = ParameterResolver.resolve(LogPathHelper.getInstance().getBaseLogPath());
        }
        catch (Throwable t) {
            // Any failure here leaves the path null
        }

        return result;
    }

    /**
     * @param ndc The NDC to decipher
     * @return The name of the log file to which the message using the NDC should be sent.
     */
    private static String getName(String ndc) {
        // Examples: "jobdir" gives "jobdir/log.txt", "jobdir 3" gives "jobdir/step3/log.txt", and
        // "jobdir 3 x" gives "jobdir/step3 x/log.txt". A null NDC gives null.
        String result = null;
        StringBuilder sb = new StringBuilder();

        {
            final String firstStamp = NdcUtils.head(ndc);

            if (firstStamp != null) {
                sb.append(firstStamp).append(File.separatorChar);
            }
            else {
                return result;  // There must be at least one stamp
            }

            final String remainder = NdcUtils.tail(ndc);

            if (remainder != null) {
                sb.append("step").append(remainder.trim()).append(File.separatorChar);
            }
        }

        sb.append("log.txt");

        result = sb.toString();

        return result;
    }

    /*-------------------------------------------------------------------------
     * AppenderSkeleton Methods
     *-----------------------------------------------------------------------*/
    /**
     * This AppenderSkeleton does indeed require a Layout.
     * We actually forward all log events to other Appenders which _do_ have
     *      Layouts.
     */
    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        // Only marks this relay closed so AppenderSkeleton stops passing it events. The per-NDC
        // file appenders stay open until their contexts close.
        this.closed = true;
    }

    /*-------------------------------------------------------------------------
     * Actual Append Logic
     *-----------------------------------------------------------------------*/
    @Override
    protected void append(LoggingEvent event) {
        // An event logged with an empty NDC has a null NDC here and finds no log file.
        String ndc = event.getNDC();
        {
            // If the first token begins with "AGENT:", remove it from NDC.
            String head = NdcUtils.head(ndc);
            if (head != null && head.startsWith("AGENT:")) {
                // Example: "AGENT:x wf 3" becomes "wf 3". An NDC holding only the AGENT element
                // becomes null.
                ndc = NdcUtils.tail(ndc);
            }
        }

        // Creates the appender on demand if no context has opened one for this NDC.
        final Appender appender = getAppender(ndc);

        if (appender != null) {
            appender.doAppend(event);
        }
    }

    @Override
    public void setLayout(Layout layout) {
        // Locks on the class because localLayout is static and shared by every instance.
        synchronized (MultiAppender.class) {
            super.setLayout(layout);
            setLocalLayout(layout);
        }
    }
}
