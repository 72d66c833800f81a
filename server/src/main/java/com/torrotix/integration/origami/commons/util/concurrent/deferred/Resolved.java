package com.torrotix.integration.origami.commons.util.concurrent.deferred;

/**
 * Handles resolved results.
 *
 * @param <T> the result type
 */
public interface Resolved<T>
{
    /**
     * Run some action with the successful result value.
     *
     * @param result the result value
     */
    void run(T result);
}
