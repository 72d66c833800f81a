package com.torrotix.integration.origami.commons.httpcomponentsutil;

/**
 * Picks the timeout of HTTP connections: the one configured, or a default when none is.
 */
class TimeoutHelper {

    /** used when no timeout is configured: one minute */
    static final int DEFAULT_TIMEOUT_MILLIS = 60000;

    /**
     * @param timeoutMillis the configured timeout, negative when none is configured (0 means
     *        wait forever)
     * @return the timeout to use, in milliseconds
     */
    int getTimeout(int timeoutMillis) {
        return timeoutMillis >= 0 ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
    }
}
