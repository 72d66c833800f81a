/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

/**
 * A metric could not be written.
 */
public class MetricPersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetricPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
