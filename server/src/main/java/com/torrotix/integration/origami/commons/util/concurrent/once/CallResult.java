package com.torrotix.integration.origami.commons.util.concurrent.once;

/**
 * An object that represents the result of a call (to {@link CallOnce#call()} method).
 *
 * @param <T> the result type
 */
abstract class CallResult<T>
{
    /**
     * Constructor.
     */
    protected CallResult()
    {
    }

    /**
     * Get the value from this result.
     *
     * @return the value
     */
    abstract T get();
}
