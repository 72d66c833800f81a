package com.torrotix.integration.origami.commons.util.concurrent.deferred;

/**
 * Handles rejected results.
 */
public interface Rejected
{
    /**
     * Handle a rejected result.
     *
     * @param cause the rejection cause
     */
    void run(Throwable cause);
}
