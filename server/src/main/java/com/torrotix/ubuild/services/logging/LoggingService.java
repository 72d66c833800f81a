package com.torrotix.ubuild.services.logging;

import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.spring.SpringSupport;

import java.io.File;
import java.io.IOException;

/**
 * A service for managing logs.
 */
public abstract class LoggingService {

    /**
     * The singleton instance of this service.
     */
    private static LoggingService instance;

    /**
     * The name of a single error log.
     */
    public static final String DEFAULT_ERROR_LOG = "error.log";

    /**
     * Prefix for job trace log files.
     */
    public static final String JOB_TRACE_LOG_PREFIX = "job";

    /**
     * Prefix for build request log files.
     */
    public static final String BUILD_REQUEST_LOG_PREFIX = "br";
    /**
     * These "_END" values equal the platform separator, so ids end at a directory boundary. The
     * parse methods in LogNamingHelper search for them after normalizing separators.
     */
    public static final String BUILD_REQUEST_ID_END = File.separator;

    /**
     * Prefix for workflow case log files.
     */
    public static final String WORKFLOW_CASE_LOG_PREFIX = "wf";
    public static final String WORKFLOW_CASE_ID_END = File.separator;

    /**
     * Separators and prefix for job trace and step trace log files.
     */
    public static final String JOB_TRACE_ID_END = File.separator;
    public static final String JOB_TRACE_ID_SEPARATOR = "$";
    public static final String STEP_SEQ_PREFIX = "step";
    public static final String STEP_SEQ_END = File.separator;

    /**
     * Gets the singleton instance of this service, looking it up from
     * Spring on first use.
     *
     * @return the singleton instance of this service.
     */
    public static LoggingService getInstance() {
        // The unsynchronized check avoids locking once the instance exists, and createInstance
        // checks again under the class lock so concurrent first calls assign it only once.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            // get the instance
            LoggingService service = (LoggingService)
                SpringSupport.getInstance().getBean(
                    "logging-service");

            instance = service;
        }
    }

    public abstract int[] getLines(File log) throws IOException;

    public abstract String[] getLogNameArray(StepTrace stepTrace);

    public abstract boolean doesLogExist(File file);
}
